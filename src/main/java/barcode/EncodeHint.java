package barcode;

/**
 * Hints that may be passed to encoders to specify their behavior.
 * The exact meaning of each hint is encoder-dependent.
 */
public enum EncodeHint {

    /**
     * Specifies the error correction level to use.
     */
    ERROR_CORRECTION,

    /**
     * Specifies what character encoding to use where applicable.
     */
    CHARACTER_SET,

    /**
     * Specifies the shape of a Data Matrix symbol.
     */
    DATA_MATRIX_SHAPE,

    /**
     * Specifies the minimum size.
     */
    @Deprecated 
    MIN_SIZE,

    /**
     * Specifies the maximum size.
     */
    @Deprecated 
    MAX_SIZE,

    /**
     * Specifies the margin.
     */
    MARGIN,

    /**
      * Specifies whether to use PDF417 compact mode.
    */
    PDF417_COMPACT,
    
    /**
    * Specifies the PDF417 compaction mode.
    */
    PDF417_COMPACTION,
      
    /**
     * Specifies the PDF417 dimensions.
     */
    PDF417_DIMENSIONS,

    /** 
     * Specifies the Aztec layers to use.
     */
    AZTEC_LAYERS,
    
    /** 
     * Specifies the QR code version to use.
    */
    QR_VERSION,


}
