// Stand-in for NeoForge's @EventBusSubscriber: the loader registers the class's static @SubscribeEvent methods.
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventBusSubscriber {
    String modid() default "";

    Bus bus() default Bus.GAME;

    /** GAME: NeoForge.EVENT_BUS; MOD: the mod's own bus. */
    enum Bus { GAME, MOD }
}
