// Stand-in for the Paper API: particle kinds.
package org.bukkit;

public enum Particle {
    FLAME, HAPPY_VILLAGER, DUST, END_ROD, CLOUD, SMOKE, HEART, PORTAL, CRIT, NOTE
}
