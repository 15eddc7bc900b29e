/*
 * Holds one audio event's data as plain strings: a behavior label, the current distance and two
 * hour/minute/second breakdowns, each nested in a TimeDTO. Fields start null and change only
 * through the setters. Nothing here parses or checks the strings.
 */
package com.example.shared_permission.motion.bean;

public class AudioEventBean {

    /**
     * behavior : 当前行为
     * currentKm : 当前公里数
     * totalTime : {hour, minute, second}
     * averageTime : {hour, minute, second}
     */


    private String behavior;


    private String currentKm;

    private TimeDTO totalTime;

    private TimeDTO averageTime;

    /**
     * No-argument constructor leaves every field null until its setter is called.
     */
    public AudioEventBean() {
    }

    public String getBehavior() {
        return behavior;
    }

    public void setBehavior(String behavior) {
        this.behavior = behavior;
    }

    public String getCurrentKm() {
        return currentKm;
    }

    public void setCurrentKm(String currentKm) {
        this.currentKm = currentKm;
    }

    public TimeDTO getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(TimeDTO totalTime) {
        this.totalTime = totalTime;
    }

    public TimeDTO getAverageTime() {
        return averageTime;
    }

    public void setAverageTime(TimeDTO averageTime) {
        this.averageTime = averageTime;
    }

    /**
     * Only getters exist, so nothing in this class assigns hour, minute or second. They read null
     * unless code that writes private fields directly, such as reflection, fills them.
     */
    public static class TimeDTO {

        private String hour;
        private String minute;
        private String second;


        public String getHour() {
            return hour;
        }


        public String getMinute() {
            return minute;
        }


        public String getSecond() {
            return second;
        }
    }
}
