package blueprint.capture.map.bean;

/**
 * Marks a place whose coordinates come from AMap (Gaode), i.e. are in its GCJ-02 system.
 */
public interface IPlacesDataOfGaoDe {
}
