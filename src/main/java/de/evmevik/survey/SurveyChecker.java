/*
 * Asks the survey server for the current state of every configured survey and reports the results
 * to a listener as JavaScript snippets. run sends one request listing each survey key and hands
 * the response to updateSurveysState. That method matches each returned entry by P_ID and S_ID to
 * a local survey and stores its state. While the app shows the survey selection, it also emits a
 * status or update notice for that survey's line.
 */
package de.evmevik.survey;

import java.lang.ref.WeakReference;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

public class SurveyChecker implements Runnable {
    /**
     * Held weakly so a pending check does not keep the listener alive; results are dropped once it
     * has been collected.
     */
    private final WeakReference owner;

    public SurveyChecker(StringListener owner) {
        this.owner = new WeakReference(owner);
    }

    /**
     * Backslashes are doubled before quotes are escaped. The other order would double the
     * backslash just added, so it's would become it\\'s and end the single-quoted string early.
     */
    private static String escapeJs(String input) {
        return input.replace("\\", "\\\\").replace("'", "\\'");
    }

    @Override
    public void run() {
        RateLimiter rateLimiter = new RateLimiter(300L);
        SurveyConfig config = SurveyConfig.getInstance();
        HttpRequest request = new HttpRequest(System.getProperty("survey.server", "https://demo.surveyserver.example/"));

        request.addParameter("m", "6040");
        request.addParameter("action", "checkSurveys");
        request.addParameter("deviceName", config.systemInfo.getDeviceName());
        request.addParameter("deviceType", config.systemInfo.getDeviceType());
        request.addParameter("platform", config.systemInfo.getPlatform());
        // Surveys go out as the indexed parameters survey[0], survey[1] and so on, in the order
        // getSurveys returns them.
        int i = 0;
        for(SurveyInfo survey:config.getSurveys()) {
            request.addParameter("survey["+i+"]", survey.getSurveyKey());
            i++;
        }

        String result = request.send();
        rateLimiter.throttle();
        Exception error = request.getError();
        if(error==null)
            updateSurveysState(result);
        else
            CommonUtils.logErrorWithMessage("showSelectSurvey", error);
    }

    private void updateSurveysState(String response) {
        StringListener owner = (StringListener)this.owner.get();
        if(owner==null)
            return;
        SurveyConfig config = SurveyConfig.getInstance();
        Translator translator = Translator.getInstance();
        try {
            JSONObject responseJson = new JSONObject(response);
            // A missing error or errorText field throws JSONException, which the catch below logs
            // in place of the failure details.
            if(responseJson.getBoolean("success")==false) {
                CommonUtils.logInfo("updateSurveysState: success ist false");
                CommonUtils.logInfo("updateSurveysState: errorCode:"+responseJson.getInt("error"));
                CommonUtils.logInfo("updateSurveysState: errorText:"+responseJson.getString("errorText"));
                return;
            }
            JSONArray data = responseJson.getJSONArray("data");
            int surveyCount = data.length();
            for(int i=0; i<surveyCount; i++) {
                JSONObject fields = data.getJSONObject(i);
                int tenantID = fields.getInt("P_ID");
                int surveyID = fields.getInt("S_ID");
                // Because of the break, only the first local survey with the same tenant and
                // survey numbers is updated; unmatched server entries are skipped.
                for(SurveyInfo survey:config.getSurveys()) {
                    if(tenantID==survey.getTenantIdNumber() && surveyID==survey.getSurveyIdNumber()) {
                        survey.setState(fields.getString("state"));
                        if (survey.getState() != SurveyState.ok) {
                            String stateMessage = CommonUtils.stateMessage(survey.getState());
                            if (config.getState() == AppState.selectSurvey) {
                                // Locale.US keeps the %d ids as ASCII digits, so survey 3/17
                                // targets #lineStatus3_17.
                                owner.onMessage(String.format(Locale.US, "$('#lineStatus%d_%d').html('%s').show(400);", tenantID, surveyID, escapeJs(stateMessage)));
                            }
                        } else {
                            if (fields.has("filesize") && fields.has("released")) {
                                String released = fields.getString("released");
                                // A negative comparison of the export time against the released
                                // time shows the update hint; entries without filesize or released
                                // show nothing.
                                if (DateUtils.compareDates("datetimeSQL", survey.getExportTime(), released) < 0) {
                                    String updateAvailableMessage = translator.translateKey("updateAvailable");
                                    if(config.getState() == AppState.selectSurvey) {
                                        owner.onMessage(String.format(Locale.US, "$('#lineUpdate%d_%d').html('%s').show(400);", tenantID, surveyID, escapeJs(updateAvailableMessage)));
                                    }
                                }
                            }
                        }
                        break;
                    }
                }
            }
        }catch(Exception e) {
            CommonUtils.logErrorWithMessage("updateSurveysState", e);
        }
    }
}
