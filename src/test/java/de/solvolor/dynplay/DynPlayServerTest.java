package de.solvolor.dynplay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DynPlayServerTest {

    @BeforeEach
    void defaults() {
        DynPlayConfig.USE_MANUAL_THRESHOLDS.set(false);
        DynPlayConfig.CPU_THRESHOLDS.set(List.of());
        DynPlayConfig.MIN_ALLOWED_PLAYERS.set(1);
        DynPlayConfig.MAX_ALLOWED_PLAYERS.set(0);
        DynPlayConfig.ALLOW_EXCEED_BASE_MAX.set(false);
    }

    @Test
    void allowedPlayersFromCurveAndThresholds() {
        assertEquals(11, DynPlayConfig.calculateAllowedPlayers(0.5, 20));
        assertEquals(20, DynPlayConfig.calculateAllowedPlayers(-3.0, 20));
        assertEquals(6, DynPlayConfig.calculateAllowedPlayers(4.0, 20));
        DynPlayConfig.USE_MANUAL_THRESHOLDS.set(true);
        DynPlayConfig.CPU_THRESHOLDS.set(List.of("0.5:40", "0.8:12", "0.9:2", "bad", "0.1:x", "-0.5:1", "0.2:-1", "0.3:4:5"));
        assertEquals(12, DynPlayConfig.calculateAllowedPlayers(0.85, 20));
        assertEquals(20, DynPlayConfig.calculateAllowedPlayers(0.6, 20));
        assertEquals(20, DynPlayConfig.calculateAllowedPlayers(0.4, 20));
        assertEquals(2, DynPlayConfig.calculateAllowedPlayers(1.0, 20));
    }

    @Test
    void limitsClampedByMinMaxAndBase() {
        DynPlayConfig.MIN_ALLOWED_PLAYERS.set(30);
        assertEquals(20, DynPlayConfig.enforceMaxPlayers(5, 20));
        assertEquals(30, DynPlayConfig.enforceMaxPlayers(5, 0));
        DynPlayConfig.MAX_ALLOWED_PLAYERS.set(25);
        assertEquals(25, DynPlayConfig.enforceMaxPlayers(5, 0));
        assertEquals(20, DynPlayConfig.getEffectiveBasePlayers(20));
        DynPlayConfig.ALLOW_EXCEED_BASE_MAX.set(true);
        assertEquals(25, DynPlayConfig.enforceMaxPlayers(40, 20));
        assertEquals(25, DynPlayConfig.getEffectiveBasePlayers(20));
        DynPlayConfig.MAX_ALLOWED_PLAYERS.set(0);
        assertEquals(1, DynPlayConfig.getEffectiveBasePlayers(-4));
    }
}
