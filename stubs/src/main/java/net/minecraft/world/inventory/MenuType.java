// Stand-in for Minecraft's MenuType: the kind of a menu (only the generic chests here).
package net.minecraft.world.inventory;

public final class MenuType<T extends AbstractContainerMenu> {
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>(), GENERIC_9x6 = new MenuType<>();
}
