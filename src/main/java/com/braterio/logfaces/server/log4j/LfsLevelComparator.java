/*
 * Orders levels by ascending number, so toList puts ALL first and OFF last; Integer.compare avoids
 * the overflow a subtraction would hit at those extremes.
 */
package com.braterio.logfaces.server.log4j;

import java.util.Comparator;

class LfsLevelComparator implements Comparator {
    LfsLevelComparator() {
    }

    public int compareLevels(LfsLevel levelLeft, LfsLevel levelRight) {
        return Integer.compare(levelLeft.intLevel(), levelRight.intLevel());
    }

    @Override
    public int compare(Object objLeft, Object objRight) {
        return this.compareLevels((LfsLevel)objLeft, (LfsLevel)objRight);
    }
}
