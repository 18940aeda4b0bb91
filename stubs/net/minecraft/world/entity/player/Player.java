// Stand-in for Minecraft's Player: an entity with a name.
package net.minecraft.world.entity.player;

public class Player {
    private final String name;

    public Player(String name) {
        this.name = name;
    }

    public String getScoreboardName() {
        return name;
    }
}
