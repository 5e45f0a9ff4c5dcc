/*
 * Derives per-device audio settings from the Build manufacturer and model, which are read once at
 * class load into upper-cased static strings. The family flags test model substrings, so any model
 * string containing a listed code matches. getAudioMode and getDeviceGain instead compare whole
 * model names case-insensitively and pick a profile kind or gain number, falling back to NORMAL
 * and 0.
 */
package net.galravan.reader;

import android.os.Build;

import net.galravan.reader.AudioProfile.ProfileKind;
import net.galravan.reader.SignalDecoder.SegmentType;

import java.util.Locale;

// ---------------------------------------------------------------------------
// Per-model audio/encoding quirks and silence behavior
// ---------------------------------------------------------------------------

class DeviceQuirks {
    private static final String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.US);
    /**
     * Upper-casing lets the contains() checks below match their upper-case codes whatever case the
     * build reports; Locale.US keeps locale-specific case rules out of the conversion.
     */
    private static final String model = Build.MODEL.toUpperCase(Locale.US);

    static final boolean isGalaxyS3Family = manufacturer.equalsIgnoreCase("Samsung") && (
    		model.contains("GT-I9300") || 
    		model.contains("GT-I9305") ||
    		model.contains("SHV-E210") || 
    		model.contains("SGH-T999") ||
    		model.contains("SGH-I747") || 
    		model.contains("SCH-R530") ||
    		model.contains("SCH-I535") || 
    		model.contains("SPH-L710") ||
    		model.contains("GT-I9308") ||
    		model.contains("SCH-I939") ||
    		model.contains("SGH-N064") ||
    		model.contains("SC-06D") ||
    		model.contains("SGH-N035") ||
    		model.contains("SC-03E") ||
    		model.contains("SCH-J021") ||
    		model.contains("SCL21"));
    
    static final boolean isGalaxyS4Family = manufacturer.equalsIgnoreCase("Samsung") && (
    		model.contains("GT-I9500") || 
    		model.contains("GT-I9505") ||
    		model.contains("GT-I9506") ||
    		model.contains("SHV-E300") ||
    		model.contains("SGH-I337") ||
    		model.contains("SGH-I537") ||
    		model.contains("SGH-M919") || 
    		model.contains("SCH-I545") ||
    		model.contains("SPH-L720") ||
    		model.contains("SCH-R970") ||
    		model.contains("GT-I9502") ||
    		model.contains("GT-I9508") ||
    		model.contains("SCH-I959") || 
    		model.contains("SGH-N045") ||
    		model.contains("SC-04E"));

    static final boolean isGalaxyTab10 = manufacturer.equalsIgnoreCase("Samsung") && (
    		model.contains("GT-P7500") || 
    		model.contains("GT-P7510") ||
    		model.contains("SCH-I905"));
    
    static final boolean isGalaxyTab3 = manufacturer.equalsIgnoreCase("Samsung") && (
    		model.contains("GT-P3100") || 
    		model.contains("GT-P3110") ||
    		model.contains("GT-P3113") || 
    		model.contains("SCH-I705"));
    
    static final boolean isGalaxyNote = manufacturer.equalsIgnoreCase("Samsung") && (
    		model.contains("GT-N8000") ||
    		model.contains("GT-N8010") ||
    		model.contains("GT-N8020"));
    
    /**
     * A single substring, so both "SM-N900" and "SM-N9005" set this flag.
     */
    static final boolean isGalaxyNote3 = manufacturer.equalsIgnoreCase("Samsung") && (
    		model.contains("N900"));
    
    /**
     * Private, so within this class only getDeviceGain reads this flag and the next one.
     */
    private static boolean isSonyXperiaZ = manufacturer.equalsIgnoreCase("Sony") && (
    		model.contains("C6902") ||
    		model.contains("L39H") ||
    		model.contains("C6906") ||
    		model.contains("C6903") ||
    		model.contains("C6943") ||
    		model.contains("SO-01F"));

    private static boolean isSonyXperiaZ2 = manufacturer.equalsIgnoreCase("Sony") && (
    		model.contains("L50T") || 
    		model.contains("D6502") ||
    		model.contains("D6503")	||
    		model.contains("D6543") || 
    		model.contains("SO-03F"));

    static SegmentType getSilenceMode(boolean highGain) {
    	return SegmentType.SILENCE;
    }

    static ProfileKind getAudioMode() {
    	// This is an exact whole-name match, unlike the family flags, so a model such as "ST25I-X"
    	// gets NORMAL. equalsIgnoreCase is needed because model is already upper-cased.
    	if (model.equalsIgnoreCase("ST25i") || model.equalsIgnoreCase("LT22i")) {
    		return ProfileKind.DiffNew2K;
    	}
    	return ProfileKind.NORMAL;
    }
    
    /**
     * The first matching branch decides the result. A Motorola or "moto" device other than the
     * XT800 returns 0 without reaching the later checks. The Lenovo, Hyundai and GHONG names are
     * tested by model alone, whatever the manufacturer. Every Samsung device gets 4, and the Sony
     * flags can only be true for Sony, so these branches never overlap.
     */
    static int getDeviceGain() {
    	// Motorola...
    	if (manufacturer.equalsIgnoreCase("motorola") || manufacturer.equalsIgnoreCase("moto")) {
    		if (model.equalsIgnoreCase("XT800")) {
    			return 1;
    		}
    		
    	} else if (model.equalsIgnoreCase("Lenovo A60")
    			|| model.equalsIgnoreCase("Lenovo A65")
    			|| model.equalsIgnoreCase("Lenovo A590")) {
    		return 6;

    	} else if (model.equalsIgnoreCase("Hyundai H6")) {
    		return 1;

    	} else if (manufacturer.equalsIgnoreCase("Samsung")
    			|| model.equalsIgnoreCase("GHONG W100")
    			) {
    		return 4;

    	} else if (isSonyXperiaZ || isSonyXperiaZ2
    			|| model.equalsIgnoreCase("SGP511")
    			) {
    		return 34;
    	}
    	// Devices that match no branch, including Motorola models other than the XT800, end here
    	// with 0.
    	return 0;
    }

    
}
