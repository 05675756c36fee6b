package dk.garsavio.diverse;

import android.annotation.SuppressLint;

import dk.garsavio.App;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import syvetec.Garsavio.R;

public class MessageUtils {

    @SuppressLint("SimpleDateFormat")
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    @SuppressLint("SimpleDateFormat")
    public static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    @SuppressLint("SimpleDateFormat")
    public static final DateFormat timeHourMinFormat = new SimpleDateFormat("HH:mm");

    @SuppressLint("SimpleDateFormat")
    public static final DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static final DateFormat brugerDatoformat = SimpleDateFormat.getDateInstance();

    public static final DateFormat brugerTidsformat = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT);

    /**
     * Builds a host command object with the login data and the commands array added
     * @param commandArray the commands to send
     * @return the host command object
     * @throws JSONException
     */
    public static JSONObject buildHostCommand(JSONArray commandArray) throws JSONException {
        JSONObject res = new JSONObject();
        String contract = App.prefs.getString(Konfiguration.CONTRACT_KEY, "");
        String apikey = App.prefs.getString(Konfiguration.API_KEY, "");
        String username = App.prefs.getString(Konfiguration.USERNAME_KEY, "");
        String password = App.prefs.getString(Konfiguration.PASSWORD_KEY, "");

        res.put("contract", contract);
        res.put("apikey", apikey);
        res.put("username", username);
        res.put("password", password);
        res.put("imei", App.imei);
        res.put("remoteagent", "Android APP " + App.versionName);
        // The array of commands
        res.put("commands", commandArray);
        return res;
    }

    /**
     * Formaterer en tidsforskel i millisekunder som #Dage, #Timer og #Minutter
     */
    public static String brugerTidsforskelFormat(long diff) {
        String txt = "";
        long dage = diff / 1000 / 60 / 60 / 24;
        if (dage > 1) txt += dage + " " + App.ctx.getString(R.string.dage) + ", ";
        if (dage == 1) txt += dage + " " + App.ctx.getString(R.string.dag) + ", ";
        long timer = diff / 1000 / 60 / 60 % 24;
        if (timer > 1)
            txt += timer + " " + App.ctx.getString(R.string.timer) + " " + App.ctx.getString(R.string.og) + " ";
        if (timer == 1)
            txt += timer + " " + App.ctx.getString(R.string.time) + " " + App.ctx.getString(R.string.og) + " ";
        long min = diff / 1000 / 60 % 60;
        if (min == 1) txt += min + " " + App.ctx.getString(R.string.minut);
        else txt += min + " " + App.ctx.getString(R.string.minutter);
        return txt;
    }

    /**
     * Formaterer #Minutter til t:mm format
     */
    public static String tidsforbrugFormat_t_mm(int minutter) {
        int timer = minutter / 60;
        int min = minutter % 60;
        return App.ctx.getString(R.string.tidsforbrug_format_t_mm, timer, min);
    }

    /**
     * Works on time values like this: 11:41:00
     * @param hour the time to add minutes to, as HH:mm:ss
     * @param minutes the number of minutes to add
     * @return the new time as HH:mm, or null if hour is empty or minutes is negative
     */
    public static String addMinutesToHour(String hour, int minutes) throws ParseException {
        String newTime = null;

        if (hour != null && !hour.isEmpty() && minutes >= 0) {
            Calendar cal = Calendar.getInstance();
            Date d = MessageUtils.timeFormat.parse(hour);
            cal.setTime(d);
            cal.add(Calendar.MINUTE, minutes);

            newTime = MessageUtils.timeHourMinFormat.format(cal.getTime());
        }

        return newTime;
    }
}
