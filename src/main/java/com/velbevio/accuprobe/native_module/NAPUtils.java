package com.velbevio.accuprobe.native_module;

public class NAPUtils {
    
    public final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
    
    // Logging is disabled
    public static void debugLog(String context, String message) {
    }
    
    /**
     * Converts bytes to an upper case hex string.
     * @param bytes
     * @return
     */
    static public String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns signed bytes into 0–255, so the indexes stay non-negative.
            // For example, {0x0A, (byte)0xFF} gives "0AFF".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }
    
    //----------------------
    // Conversions for C to F
    //----------------------
    
    /**
     * Celsius to fahrenheit method.
     * @param temp
     * @return
     */
    public static double cToF(double temp) {
        // For example, 100 °C gives 212 °F.
        return temp * 9.0 / 5.0 + 32.0;
    }
    
    /**
     * Fahrenheit to Celsius method.
     * @param temp
     * @return
     */
    public static double fToC(double temp) {
        // For example, 212 °F gives 100 °C.
        return (temp - 32.0) * 5.0 / 9.0;
    }
    
    
    public static byte[] getTempBytesFromCelsius(double celsius, int encodingVersion) {
        byte[] bytes = new byte[2];
        
        // Encoding versions 1 and below add 54 to the value; later versions add nothing.
        int probeTemperatureCorrection = encodingVersion > 1 ? 0 : 54;
        
        // Convert the temp to fahrenheit, truncated to an integer
        int temp = (int)cToF(celsius) + probeTemperatureCorrection;
        
        // The value is stored as 16 bits, low byte first. 194 becomes {0xC2, 0x00}. A negative
        // value such as -40 becomes {0xD8, 0xFF} in two's complement.
        bytes[0] = (byte)(temp & 0xFF);
        bytes[1] = (byte)((temp >> 8) & 0xFF);
        
        return bytes;
    }
}
