// Stand-in for the NeoForge loader's FMLClientSetupEvent: posted on the mod bus when the client sets up.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

/**
 * Extends Event directly; NeoForge's extends ParallelDispatchEvent.
 */
public class FMLClientSetupEvent extends Event {
}
