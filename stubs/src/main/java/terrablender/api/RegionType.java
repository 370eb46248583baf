// Stand-in for TerraBlender's RegionType: the dimension a region is placed in.
package terrablender.api;

public enum RegionType {
    OVERWORLD,
    NETHER
}
