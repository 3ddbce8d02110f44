/*
 * Callback interface whose one method receives a change as a string.
 */
package lt.jallebex.karolis.totemandroid.activities;

interface PushEventListener {
    void onChange(String change);
}
