package com.lucanet.base.io.ram;

/**
 * Stand-in for the base library's in-memory tunnels.
 */
public final class RamTunnels {

    private RamTunnels() {
    }

    /**
     * Returns a new empty in-memory tunnel.
     */
    public static WRamTunnel of() {
        return new RamTunnel();
    }
}
