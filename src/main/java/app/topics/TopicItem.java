/*
 * Wraps a Topic for display: title and subtitle are copied from it once in the constructor, while
 * getLabel asks the topic on every call. The empty-string initializers are always overwritten,
 * since the constructor sets both fields.
 */
package app.topics;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class TopicItem {

    @NotNull
    private final Topic topic;

    @NotNull
    private String title = "";

    @NotNull
    private String subtitle = "";

    public TopicItem(@NotNull Topic topic) {
        Intrinsics.checkNotNullParameter(topic, "topic");
        this.topic = topic;
        this.title = topic.getTitle();
        this.subtitle = topic.getSubtitle();
    }

    @NotNull
    public final String getSubtitle() {
        return this.subtitle;
    }

    @NotNull
    public final String getTitle() {
        return this.title;
    }

    @NotNull
    public final String getLabel() {
        return this.topic.getLabel();
    }

    @NotNull
    public final Topic getTopic() {
        return this.topic;
    }
}
