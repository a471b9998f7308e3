package unnamed;

/**
 * Only loadFonts reads this, pairing the two arrays by index.
 */
public interface FontResources {
    /**
     * Its length sets the number of font slots; fontImageIds must be at least as long.
     */
    short[] fontDescriptorIds = {168, 171, 173, 175, 177};
    short[] fontImageIds = {167, 170, 172, 174, 176};
}
