/*
 * Declares an AMR-NB encoder whose init, encode and close are implemented natively in the
 * OpenCoreAmr library, which is loaded once when the class is first initialised.
 */
package fentario.h5.chat.core.ptt;

public class AmrEncoder {

    // AMR-NB encoder modes
    public enum Mode
    {
        MR475 ,
        MR515 ,
        MR59 ,
        MR67 ,
        MR74 ,
        MR795 ,
        MR102 ,
        MR122 ,
        MRDTX ,
        N_MODES
    }

    public native void init();

    public native int encode(byte[] in, int encMode, byte[] out, int maxOut);

    public native void close();


    static {
        System.loadLibrary("OpenCoreAmr");
    }
}
