// Stand-in for the Origins999 plugin: what it keeps about players.
package com.origins999;

public class Data {
    public static class PlayerData {
        private final String origin;

        public PlayerData(String origin) {
            this.origin = origin;
        }

        public boolean hasChosenOrigin() {
            return origin != null;
        }

        public String getOrigin() {
            return origin;
        }
    }
}
