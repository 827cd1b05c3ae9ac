package io.embrace.example.swazzled;

/**
 * No activity: the swazzler leaves it as it is.
 */
public class Cart {

    public void onStart() {
    }
}
