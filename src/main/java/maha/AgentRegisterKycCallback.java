/*
 * Handles the reply to the asynchronous Retrofit upload for the fourth image slot of the agent
 * registration screen. It restores that slot's image view, hides its progress indicator, and marks
 * the slot uploaded only when the first item of the response list carries status code "001". Both
 * handlers end by calling onUploadFinished and making the fourth upload button clickable again.
 * The owner activity is reached only through its static accessors.
 */
package maha;

import java.util.ArrayList;

import org.egram.aepslib.aeps.AgentRegisterSecondActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AgentRegisterKycCallback implements Callback<ArrayList<AgentRegisterResponse>>{

    public final AgentRegisterSecondActivity owner;

    public AgentRegisterKycCallback(AgentRegisterSecondActivity agentRegisterSecondActivity) {
        owner=agentRegisterSecondActivity;
    }

    @Override
    public void onResponse(Call<ArrayList<AgentRegisterResponse>> call, Response<ArrayList<AgentRegisterResponse>> response) {
        AgentRegisterSecondActivity.setViewVisible(owner, AgentRegisterSecondActivity.getFourthImage(owner), true);
        AgentRegisterSecondActivity.setViewVisible(owner, AgentRegisterSecondActivity.getFourthProgress(owner), false);

        // Only HTTP 200 is parsed; any other code marks the slot as failed without showing a
        // message.
        if(response.code()==200){
            // A null body, an empty list (get(0) throws) or a null status code all land in the
            // catch below and count as a failed upload.
            try{
                // Only the first list element is inspected, and the status is compared ignoring
                // case.
                if(response.body().get(0).getStatusCode().equalsIgnoreCase("001")){
                    AgentRegisterSecondActivity.showUploadStatus(owner,AgentRegisterSecondActivity.getFourthImage(owner),true);
                    // The uploaded flag is set only here; the failure branches leave it unchanged
                    // rather than resetting it to false.
                    AgentRegisterSecondActivity.setFourthImageUploaded(owner,true);
                }else{
                    // Appending "" makes a null server message show as the text "null" instead of
                    // passing null.
                    new SnackbarHelper().showMessage(AgentRegisterSecondActivity.getRootView(owner),response.body().get(0).getMessage()+"",UiConstants.ERROR);
                    AgentRegisterSecondActivity.showUploadStatus(owner,AgentRegisterSecondActivity.getFourthImage(owner),false);
                }
            }catch (Exception e){
                e.printStackTrace();
                AgentRegisterSecondActivity.showUploadStatus(owner,AgentRegisterSecondActivity.getFourthImage(owner),false);
            }
        }else{
            AgentRegisterSecondActivity.showUploadStatus(owner,AgentRegisterSecondActivity.getFourthImage(owner),false);
        }
        // This runs after every branch above, so the activity is told the upload ended and the
        // button can be pressed to retry whatever the outcome.
        AgentRegisterSecondActivity.onUploadFinished(owner);
        AgentRegisterSecondActivity.getFourthUploadButton(owner).setClickable(true);
    }

    @Override
    public void onFailure(Call<ArrayList<AgentRegisterResponse>> call, Throwable t) {
        AgentRegisterSecondActivity.setViewVisible(owner, AgentRegisterSecondActivity.getFourthProgress(owner), false);
        AgentRegisterSecondActivity.setViewVisible(owner, AgentRegisterSecondActivity.getFourthImage(owner), true);
        AgentRegisterSecondActivity.showUploadStatus(owner,AgentRegisterSecondActivity.getFourthImage(owner),false);
        new SnackbarHelper().showMessage(AgentRegisterSecondActivity.getRootView(owner),"Connection Problem.Please try again later.",UiConstants.ERROR);
        AgentRegisterSecondActivity.onUploadFinished(owner);
        AgentRegisterSecondActivity.getFourthUploadButton(owner).setClickable(true);
    }
}
