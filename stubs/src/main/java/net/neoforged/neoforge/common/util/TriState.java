// Stand-in for NeoForge's TriState: yes, no, or let the game decide.
package net.neoforged.neoforge.common.util;

public enum TriState { TRUE, DEFAULT, FALSE }
