/* Stand-in for JDA's TextChannel. */
package github.scarsz.discordsrv.dependencies.jda.api.entities;

import github.scarsz.discordsrv.dependencies.jda.api.requests.restaction.MessageAction;

public class TextChannel {
    private final String id;

    public TextChannel(String id) { this.id = id; }

    /**
     * Takes one embed; JDA's also accepts several.
     */
    public MessageAction sendMessageEmbeds(MessageEmbed embed) { return new MessageAction(id, embed); }
}
