// Stand-in for Minecraft's Screen: a client screen; this one draws nothing.
package net.minecraft.client.gui.screens;

public class Screen {
}
