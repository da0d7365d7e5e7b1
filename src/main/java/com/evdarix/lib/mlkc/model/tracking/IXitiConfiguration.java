/*
 * Declares the tracker's exempt-mode lists as string arrays, which the implementing configuration
 * supplies.
 */
package com.evdarix.lib.mlkc.model.tracking;

/** What the Xiti tracker keeps of a visitor in the Exempt mode of consent. */
public interface IXitiConfiguration {
    String[] consentExemptProperties();

    String[] consentExemptStorageFeatures();
}
