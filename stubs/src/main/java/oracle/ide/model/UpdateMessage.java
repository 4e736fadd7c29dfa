/* STAND-IN for the JDeveloper 11g IDE, which can't be had here (see README): no more than the add-in needs. */
package oracle.ide.model;

public class UpdateMessage {
  private final int myMessageId;

  public UpdateMessage(int messageId) {
    myMessageId = messageId;
  }

  public int getMessageID() {
    return myMessageId;
  }
}
