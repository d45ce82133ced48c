/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.misatix.android.get2clouds;

public final class PayoutPayPalActivity$$ExternalSyntheticApiModelOutline0 {
}
