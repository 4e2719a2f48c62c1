/*
 * Supplies the ad type codes the Klevin provider accepts; the returned array holds only 150.
 */
package adsdk.material.klevin;

public class AdTypes {
    public static int[] getSupportedTypes() {
        return new int[]{150};
    }
}
