/*
 * A recovery callout holding a description and the text to prompt with, written as a
 * RecoveryPrompt element with description before promptText.
 */
package com.vmware.srm.client.impex.configurables.common;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A prompt callout: the recovery stops and shows the text until the user dismisses it.
 */
@XmlType(propOrder = {"description", "promptText"})
@XmlRootElement(name = "RecoveryPrompt")
public class IeRecoveryPrompt extends IeRecoveryCallout {

    private static final long serialVersionUID = 1L;

    // Both fields are optional and may be null after unmarshalling.
    private String description;
    private String promptText;

    public IeRecoveryPrompt() {
    }

    public IeRecoveryPrompt(final String description, final String promptText) {
        this.description = description;
        this.promptText = promptText;
    }

    @XmlElement(required = false)
    public String getDescription() {
        return description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    @XmlElement(required = false)
    public String getPromptText() {
        return promptText;
    }

    public void setPromptText(final String promptText) {
        this.promptText = promptText;
    }
}
