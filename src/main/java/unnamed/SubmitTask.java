/*
 * Submits results to a server in the background through AsyncTask and logs how it went.
 * onPreExecute logs a notice, doInBackground sends params through HttpClient.send with action
 * serving as both a path part and the request method, and onPostExecute parses the reply as JSON
 * and reads the field named by action to choose a success or error log. The arguments given to
 * execute are not used to build the request.
 */
package unnamed;

import android.os.AsyncTask;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitTask extends AsyncTask<String, String, String> {

    private String baseUrl = HttpClient.setting("sdk.results.url");
    private RequestParams params;
    private String action = "";
    private String suffix = "";

    public SubmitTask(RequestParams params, String suffix) {
        this.params = params;
        this.suffix = suffix;
    }

    public SubmitTask(RequestParams params, String action,String suffix) {
        this.params = params;
        this.action = action;
        this.suffix = suffix;
    }

    public void logMessage(String message) {
        AppLog.debug("https error: " + message);
    }

    protected String doInBackground(String... args) {
        return sendRequest(args);
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        logMessage("提交结果到服务器....");
    }

    protected String sendRequest(String... args) {
        // With baseUrl B, action "get" and suffix "?id=1", the URL is "B/get?id=1". The
        // two-argument constructor leaves action empty, which gives "B/" followed by the suffix.
        String requestUrl=baseUrl+"/"+action+suffix;
        String requestMethod=action;
        return HttpClient.send(requestUrl,requestMethod,params,null);
    }

    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if(result==null){
            logMessage("");
            return;
        }

        if(result.equals("")){
            logMessage("");
            return;
        }
        if(result.equals("error")){
            logMessage("");
            return;
        }
        try{
            JSONObject json = new JSONObject(result);
            // If the reply has no field named action, getString throws JSONException, and control
            // falls through to the final error message.
            String rejson = json.getString(action);
            AppLog.info("rpush--: "+rejson);
            if ("rpush".equals(action)) {
                if (rejson.indexOf("")>0) {
                    logMessage("  \n测试结果提交成功\n  ");
                    return;
                }
            }else if("get".equals(action)){
                if (rejson!=null&& !"".equals(rejson)) {
                    logMessage("  \n测试结果提交成功\n  ");
                    return;
                }
            }
        }catch(JSONException e) {
            e.printStackTrace();
        }
        logMessage("  \n出错了，有可能是超时了\n  ");
    }
}
