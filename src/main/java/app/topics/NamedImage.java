/*
 * Pairs a display name with an image name; the constructor takes name first and throws on a null
 * argument, and both strings are then read-only.
 */
package app.topics;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public final class NamedImage {

    @NotNull
    private final String imageName;

    @NotNull
    private final String name;

    public NamedImage(@NotNull String name, @NotNull String imageName) {
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(imageName, "imageName");
        this.name = name;
        this.imageName = imageName;
    }

    @NotNull
    public final String getImageName() {
        return this.imageName;
    }

    @NotNull
    public final String getName() {
        return this.name;
    }
}
