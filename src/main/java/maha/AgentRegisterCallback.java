/*
 * Turns the reply to an agent registration request into the state of the registration screen. Both
 * callbacks first hide the progress view and show the register button. They then decide whether
 * that button stays enabled. Both end by hiding the progress dialog and making the next button
 * clickable again, so the screen is not left locked after a reply or a network failure. Only the
 * first element of the reply list is read.
 */
package maha;

import java.util.ArrayList;

import org.egram.aepslib.aeps.AgentRegisterSecondActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AgentRegisterCallback implements Callback<ArrayList<AgentRegisterResponse>> {
    /**
     * All view access goes through static helpers on this activity, with this instance as their
     * first argument.
     */
    public final AgentRegisterSecondActivity agentRegisterSecondActivity;

    public AgentRegisterCallback(AgentRegisterSecondActivity agentRegisterSecondActivity) {
        this.agentRegisterSecondActivity=agentRegisterSecondActivity;
    }


    @Override
    public void onResponse(Call<ArrayList<AgentRegisterResponse>> call, Response<ArrayList<AgentRegisterResponse>> response) {
        AgentRegisterSecondActivity.setVisibility(agentRegisterSecondActivity,AgentRegisterSecondActivity.getProgressView(agentRegisterSecondActivity),false);
        AgentRegisterSecondActivity.setVisibility(agentRegisterSecondActivity,AgentRegisterSecondActivity.getRegisterButton(agentRegisterSecondActivity),true);

        // Any code other than 200, including other 2xx codes, is treated as a server error.
        if (response.code()==200) {
            try{

                // A null body, an empty list or a null status code throws here and falls into the
                // catch below. The catch disables the register button without showing any message.
                // The comparison ignores case.
                if(response.body().get(0).getStatusCode().equalsIgnoreCase("001")) {
                    AgentRegisterSecondActivity.setViewEnabled(agentRegisterSecondActivity,AgentRegisterSecondActivity.getRegisterButton(agentRegisterSecondActivity),true);
                    // This is the only path that keeps the register button enabled and moves the
                    // screen on to its next step.
                    AgentRegisterSecondActivity.showNextStep(agentRegisterSecondActivity,true);
                }
                else {
                    // Appending "" turns a null message into the text "null" instead of throwing.
                    new SnackbarHelper().show(AgentRegisterSecondActivity.getRootLayout(agentRegisterSecondActivity),response.body().get(0).getMessage()+"", UiConstants.ERROR);
                    AgentRegisterSecondActivity.setViewEnabled(agentRegisterSecondActivity,AgentRegisterSecondActivity.getRegisterButton(agentRegisterSecondActivity),false);
                }
            }

            catch (Exception e){
                AgentRegisterSecondActivity.setViewEnabled(agentRegisterSecondActivity,AgentRegisterSecondActivity.getRegisterButton(agentRegisterSecondActivity),false);
                e.printStackTrace();
            }

        }

        else {
            AgentRegisterSecondActivity.setViewEnabled(agentRegisterSecondActivity,AgentRegisterSecondActivity.getRegisterButton(agentRegisterSecondActivity),false);
            new SnackbarHelper().show(AgentRegisterSecondActivity.getRootLayout(agentRegisterSecondActivity),"Server Error.Please try again later", UiConstants.ERROR);
        }
        // Runs after every branch above, including a caught exception, so the dialog is hidden and
        // the next button re-armed on every reply.
        AgentRegisterSecondActivity.hideProgressDialog(agentRegisterSecondActivity);
        AgentRegisterSecondActivity.getNextButton(agentRegisterSecondActivity).setClickable(true);
    }

    @Override
    public void onFailure(Call<ArrayList<AgentRegisterResponse>> call, Throwable t) {
        AgentRegisterSecondActivity.setVisibility(agentRegisterSecondActivity,AgentRegisterSecondActivity.getProgressView(agentRegisterSecondActivity),false);
        AgentRegisterSecondActivity.setVisibility(agentRegisterSecondActivity,AgentRegisterSecondActivity.getRegisterButton(agentRegisterSecondActivity),true);
        // As on the error paths of onResponse, the register button is shown but disabled.
        AgentRegisterSecondActivity.setViewEnabled(agentRegisterSecondActivity,AgentRegisterSecondActivity.getRegisterButton(agentRegisterSecondActivity),false);
        new SnackbarHelper().show(AgentRegisterSecondActivity.getRootLayout(agentRegisterSecondActivity),"Connection Problem.Please try again later.", UiConstants.ERROR);
        AgentRegisterSecondActivity.hideProgressDialog(agentRegisterSecondActivity);
        AgentRegisterSecondActivity.getNextButton(agentRegisterSecondActivity).setClickable(true);
    }

}
