// Stand-in for the Paper API: particle kinds.
package org.bukkit;

public enum Particle {
    FLAME
}
