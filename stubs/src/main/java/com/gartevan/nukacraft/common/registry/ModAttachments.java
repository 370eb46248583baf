// Stand-in for NukaCraft's ModAttachments: each player's S.P.E.C.I.A.L. and perks, kept on death.
package com.gartevan.nukacraft.common.registry;

import com.gartevan.nukacraft.common.capabilities.special.PerkData;
import com.gartevan.nukacraft.common.capabilities.special.SpecialData;

import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;

public final class ModAttachments {
    private static final AttachmentType<SpecialData> SPECIAL_TYPE =
            AttachmentType.builder(() -> new SpecialData()).copyOnDeath().build();
    private static final AttachmentType<PerkData> PERK_TYPE =
            AttachmentType.builder(() -> new PerkData()).copyOnDeath().build();

    public static final Supplier<AttachmentType<SpecialData>> SPECIAL = () -> SPECIAL_TYPE;
    public static final Supplier<AttachmentType<PerkData>> PERK = () -> PERK_TYPE;

    private ModAttachments() {}
}
