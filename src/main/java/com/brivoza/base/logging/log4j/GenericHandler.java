package com.brivoza.base.logging.log4j;

import com.brivoza.base.logging.LogLevel;
import com.brivoza.base.logging.LogOutputHandler;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.StreamHandler;

import javax.swing.JTextArea;

/**
 * Logging E1 Handler for GUI Swing:JTextArea component:.
 *
 */
public class GenericHandler extends StreamHandler implements LogOutputHandler {

    static Formatter formatter = new DefaultFormat();
    private String handlerName = "";
    private JTextArea mTextComponent;

    /**
     * This generic handler can be used in any Gui App.
     * User or developer can construct graphical component
     * and update it by creating a <code>StreamHandler</code>
     * or any lower level Handler.
     *
     * @param component text area that receives the log messages
     */
    public GenericHandler(JTextArea component) {
        super();
        // Uses the shared DefaultFormat for the stream output and the text area alike.
        setFormatter(formatter);
        mTextComponent = component;
        setLevel(LogUtils.getLevel(LogLevel.DEBUG));
    }

    /**
     * Published Log Record is implemented from <code> StreamHandler </code>.
     * We override it-
     * 1. to show the log recodes on JTextArea component.
     * 2.later can to extended to handle some GUI features.
     *
     * @param record log record to publish
     */
    public void publish(LogRecord record) {
        // The stream output and the text area both receive the record, formatted, when it passes
        // the handler's level and filter (StreamHandler.isLoggable refuses all without a stream).
        super.publish(record);
        // The component must be non-null or every publish throws.
        if (record.getLevel().intValue() >= getLevel().intValue()
                && (getFilter() == null || getFilter().isLoggable(record))) {
            mTextComponent.append(getFormatter().format(record));
        }
    }

    public void closeHandler() {
        // Lets callers close the handler through LogOutputHandler.
        close();
    }

    /**
     * Sets the handler name.
     *
     * @param _name of the handler
     */
    public void setName(String _name) {
        handlerName = _name;
    }

    /**
     * Gets the handler name.
     *
     * @return the name of the handler.
     */
    public String getName() {
        return handlerName;
    }
}
