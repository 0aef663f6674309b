/*
 * Copies one attribute of a log event to the clipboard as text. The attribute name is mapped
 * through EventAttribute.fromString, and the matching getter supplies the value. For message and
 * throwable info, a non-empty text given at construction is used instead of the event's own value.
 */
package com.braterio.logfaces.client.actions;

import com.braterio.logfaces.client.MainPlugin;
import com.braterio.logfaces.server.criteria.EventAttribute;
import com.braterio.logfaces.server.vo.LoggingEventVO;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

public class CopyTextToClipboardAction extends Action {
  private String text;
  private String attribute;
  private LoggingEventVO event;


  public CopyTextToClipboardAction(LoggingEventVO event,String attribute,String text) {
    super();
    this.text = text;
    this.attribute = attribute;
    this.event = event;
    setId(getClass().getName());
    setText("Copy to clipboard");
    setImageDescriptor(MainPlugin.getImageDescriptor("/icons/copy.gif"));
    setEnabled(true);
  }

  @Override
  public void run(){
    String copy = "";
    // Attributes without a case here leave copy empty, so nothing is copied. For mdc, the
    // attribute string itself is the property key.
    switch (EventAttribute.fromString(attribute)) {
      case domainName:
        copy = event.getDomainName();
        break;
      case hostName:
        copy = event.getHostName();
        break;
      case loggerName:
        copy = event.getLoggerName();
        break;
      case message:
        copy = (text!=null && !text.isEmpty())? text: event.getMessage();
        break;
      case threadName:
        copy = event.getThreadName();
        break;
      case throwableInfo:
        copy = (text!=null && !text.isEmpty())? text: event.getThrowableInfo();
        break;
      case mdc:
        copy = event.getProperty(attribute);
        break;
    }

    // Null or empty values end run before any Clipboard is created.
    if (copy == null || copy.isEmpty()) {
      return;
    }
    // The Clipboard is disposed in finally, even if setContents throws.
    Clipboard cb = new Clipboard(Display.getDefault());
    try {
      TextTransfer textTransfer = TextTransfer.getInstance();
      cb.setContents(new Object[] {copy}, new Transfer[] {textTransfer});
    } finally {
      cb.dispose();
    }
  }
}
