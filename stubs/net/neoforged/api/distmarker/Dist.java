// Stand-in for NeoForge's Dist: which side of the game a class is for.
package net.neoforged.api.distmarker;

/**
 * Only CLIENT here; NeoForge's Dist also has DEDICATED_SERVER.
 */
public enum Dist {
    CLIENT
}
