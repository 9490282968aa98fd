/*
 * Command name strings, kept exactly as written, including mixed case such as TextVoiceMessage and
 * IssueQiwiBill.
 */
package sedi.android.consts;

public class ServerCommands
{
	public static final String VoiceMessage = "voicemessage";
	public static final String TextVoiceMessage = "TextVoiceMessage";
	public static final String AnswerBalance = "answerbalance";
	public static final String MessageStatusMessage = "messagestatus";
	public static final String GetBalanceInfoMessage = "getbalanceinfo";
	public static final String CancelMessage = "cancel";

    /**
     * These names use lowercase with underscores, unlike the names above.
     */
    public static final String GET_SHORTURL = "get_shorturl";
    public static final String GET_HASHBYSTRING = "get_hashbystring";
    public static final String GET_INVITATION_TEXT = "get_invitation_text";
    public static final String ISSUE_QIWI_BILL = "IssueQiwiBill";
}
