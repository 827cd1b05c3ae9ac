/*
 * Exposes a single timestamp as a long through one getter.
 */
package io.embrace.android.embracesdk;

interface ITimestamp {
    long getTimestamp();
}
