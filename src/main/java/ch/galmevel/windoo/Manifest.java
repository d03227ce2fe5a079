/*
 * Holds the custom permission name string for receiving maps.
 */
package ch.galmevel.windoo;

public final class Manifest {
    public static final class permission 
    {
        public static final String MAPS_RECEIVE = "ch.galmevel.windoo.permission.MAPS_RECEIVE";
    }
}
