// Stand-in for Folia's RegionizedServer: plug-ins tell Folia from Paper by whether this class exists,
// so it needs no members; the stand-in Bukkit server lets the plug-in find it only as Folia.
package io.papermc.paper.threadedregions;

public final class RegionizedServer {
    private RegionizedServer() {}
}
