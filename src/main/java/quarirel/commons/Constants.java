/*
 * Shared constants: intent action strings for the app's broadcasts and foreground service,
 * notification IDs, and timer and location intervals in milliseconds. Interface fields are
 * implicitly public static final.
 */
package quarirel.commons;

public class Constants {

    public interface ACTION {

        String MAIN_ACTION = "quarirel.commons.action.main";
        String BROADCAST_ACTION = "quarirel.commons.action.broadcast";
        String SMS_BROADCAST_ACTION = "quarirel.commons.action.sms_broadcast";
        String STARTFOREGROUND_NOW_ACTION = "quarirel.commons.action.startforegroundnow";
        String STARTFOREGROUND_ACTION = "quarirel.commons.action.startforeground";
        String STOPFOREGROUND_ACTION = "quarirel.commons.action.stopforeground";

    }

    public interface NOTIFICATION_ID {

        int FOREGROUND_SERVICE = 37389;
        int GCM_SERVICE = 37388;
        /**
         * 300000 ms is 5 minutes.
         */
        int MILISECONDS_TO_CANCEL = 300000;

    }

    public interface GEO {

        /**
         * 60 * 1000 ms is one minute per tick. GET_INTERVAL works out to 5 minutes, and
         * FASTEST_INTERVAL is one minute.
         */
        long TIMER_TICK = 60 * 1000;
        long GET_INTERVAL = 5 * 60 * 1000;
        long FASTEST_INTERVAL = 60 * 1000;

    }

}
