/*
 * Carries one callout step between the UI and the recovery binding types in both directions. The
 * constructor reads a Command or Prompt into flat fields and splits the command timeout into
 * minutes and seconds. transformToCallout rebuilds a Prompt or Command from those fields through
 * createPrompt and createCommand. The type field decides which binding class is produced, and the
 * uuid read in is not written back.
 */
package com.vmware.srm.client.plans.vms.settings.data;

import com.vmware.dr.ui.tools.utilities.StringUtils;
import com.vmware.srm.client.infrastructure.requestHandlers.protocol.DrData;
import com.vmware.vim.binding.dr.recovery.Callout;
import com.vmware.vim.binding.dr.recovery.Command;
import com.vmware.vim.binding.dr.recovery.Prompt;
import com.vmware.vim.vmomi.core.util.StringUtil;

import java.util.concurrent.TimeUnit;

public class CalloutData implements DrData {
    private String _calloutName;
    private String _content;
    /**
     * Defaults to RunOnVm, so a bean filled only through setters becomes a Command run in the
     * recovered VM unless the type is set.
     */
    private CalloutType _calloutType = CalloutType.RunOnVm;
    private CalloutStepType _stepType;
    /**
     * The timeout is held in two parts. transformToCallout recombines them as minutes times 60
     * plus seconds, and nothing limits the seconds part to below 60.
     */
    private int _timeoutMinutes;
    private int _timeoutSeconds;
    private String _calloutUuid;

    public CalloutData() {

    }

    /**
     * Any callout that is not a Command is cast to Prompt, so another subclass would throw
     * ClassCastException. A null callout throws IllegalArgumentException.
     */
    public CalloutData(Callout callout, CalloutStepType stepType) {
        if (callout == null) {
            throw new IllegalArgumentException("callout");
        }

        this._stepType = stepType;
        this._calloutName = callout.description;
        this._calloutUuid = callout.uuid;
        if (callout instanceof Command) {
            Command command = (Command) callout;
            // runInRecoveredVm false maps to RunOnSrmServer, mirroring the test in createCommand.
            this._calloutType = command.runInRecoveredVm ? CalloutType.RunOnVm : CalloutType.RunOnSrmServer;
            this._content = command.command;
            // For a timeout of 150 seconds, minutes is 2 and seconds is 150 minus 120, that is 30.
            this._timeoutMinutes = (int) TimeUnit.SECONDS.toMinutes(command.timeout);
            this._timeoutSeconds = (int) (command.timeout - TimeUnit.MINUTES.toSeconds(this._timeoutMinutes));
        } else {
            Prompt prompt = (Prompt) callout;
            this._calloutType = CalloutType.Prompt;
            this._content = prompt.promptText;
        }
    }

    public String getCalloutName() {
        return _calloutName;
    }

    public void setCalloutName(String calloutName) {
        this._calloutName = calloutName;
    }

    public String getContent() {
        return _content;
    }

    public void setContent(String content) {
        this._content = content;
    }

    public CalloutType getCalloutType() {
        return _calloutType;
    }

    public void setCalloutType(CalloutType calloutType) {
        this._calloutType = calloutType;
    }

    public CalloutStepType getStepType() {
        return _stepType;
    }

    public void setStepType(CalloutStepType stepType) {
        this._stepType = stepType;
    }

    public int getTimeoutMinutes() {
        return _timeoutMinutes;
    }

    public void setTimeoutMinutes(int timeoutMinutes) {
        this._timeoutMinutes = timeoutMinutes;
    }

    public int getTimeoutSeconds() {
        return _timeoutSeconds;
    }

    public void setTimeoutSeconds(int timeoutSeconds) {
        this._timeoutSeconds = timeoutSeconds;
    }

    public String getCalloutUuid() {
        return _calloutUuid;
    }

    public void setCalloutUuid(String calloutUuid) {
        this._calloutUuid = calloutUuid;
    }

    public Callout transformToCallout() {
        Callout o;
        // Only Prompt builds a Prompt. RunOnVm and RunOnSrmServer both build a Command and differ
        // only in runInRecoveredVm.
        if (_calloutType == CalloutType.Prompt) {
            o = createPrompt(_calloutName, _content);
        } else {
            // For 2 minutes and 30 seconds this gives 120 plus 30, that is 150 seconds.
            long timeoutInSeconds = TimeUnit.SECONDS.convert(_timeoutMinutes, TimeUnit.MINUTES) + _timeoutSeconds;
            o = createCommand(_calloutName,
                              _content,
                              timeoutInSeconds,
                              _calloutType);

        }

        // The uuid is always replaced with an empty string, so _calloutUuid never reaches the
        // built callout.
        o.uuid = "";

        return o;
    }

    /**
     * Package-private builders used by transformToCallout; neither sets the uuid.
     */
    Prompt createPrompt(final String name, final String content) {
        Prompt prompt = new Prompt();
        prompt.description = name;
        prompt.promptText = content;
        return prompt;
    }

    Command createCommand(final String name, final String content, final long timeout, final CalloutType calloutType) {
        Command command = new Command();
        command.description = name;
        command.command = content;
        command.timeout = timeout;
        command.runInRecoveredVm = calloutType == CalloutType.RunOnVm;
        return command;
    }

    @Override
    public String toString() {
        // Prints every field on its own indented line; the type and step enums use their own
        // wrapped toString.
        return "CalloutData {" + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_calloutName = ", _calloutName), false) +  ","
                              + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_content = ", _content), false) +  ","
                              + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_calloutType = ", _calloutType), false) +  ","
                              + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_stepType = ", _stepType), false) +  ","
                              + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_timeoutMinutes = ", _timeoutMinutes), false) +  ","
                              + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_timeoutSeconds = ", _timeoutSeconds), false) +  ","
                              + StringUtil.indent("\n" + StringUtils.toStringMemberObject("_calloutUuid = ", _calloutUuid), false) 
               + "\n}";
    }
}
