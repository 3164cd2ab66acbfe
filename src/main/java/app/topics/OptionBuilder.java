/*
 * Builds a shuffled list of quiz options from candidate WordItems plus the correct answer, and
 * keeps that list, the answer and a ready flag for callers to read. Each fill call replaces the
 * previous list and answer. fillOptions drops candidates matching the answer and pads with the
 * answer to reach the requested size; fillOptionsQuick keeps candidates as given, does neither,
 * and clears the ready flag.
 */
package app.topics;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public final class OptionBuilder {
    private boolean ready;

    @Nullable
    private ArrayList<WordItem> options;

    @Nullable
    private WordItem answer;

    @Nullable
    public final ArrayList<WordItem> getOptions() {
        return this.options;
    }

    public final boolean isReady() {
        return this.ready;
    }

    @Nullable
    public final WordItem getAnswer() {
        return this.answer;
    }

    /**
     * Picks up to optionsCount - 1 variants whose word differs from the answer (ignoring case),
     * adds the answer, pads with the answer until optionsCount entries exist, then shuffles.
     */
    public final void fillOptions(int optionsCount, @Nullable ArrayList<WordItem> variants, @Nullable WordItem answer) {
        boolean equals;
        this.options = new ArrayList<>();
        this.answer = answer;
        Intrinsics.checkNotNull(variants);
        int size = variants.size();
        int i = 0;
        for (int i2 = 0; i2 < size; i2++) {
            // Both sides are lowercased with Locale.ROOT and then compared ignoring case, so "Cat"
            // and "cat" both count as the answer and are skipped.
            String word = variants.get(i2).getWord().toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(word, "toLowerCase(...)");
            WordItem answerItem = this.answer;
            Intrinsics.checkNotNull(answerItem);
            String answerWord = answerItem.getWord().toLowerCase(Locale.ROOT);
            Intrinsics.checkNotNullExpressionValue(answerWord, "toLowerCase(...)");
            equals = StringsKt.equals(word, answerWord, true);
            if (!equals) {
                ArrayList<WordItem> selected = this.options;
                Intrinsics.checkNotNull(selected);
                selected.add(variants.get(i2));
                i++;
            }
            // Runs after every candidate, kept or skipped. With optionsCount 4 the loop stops once
            // 3 variants are kept; with optionsCount 1 it stops after the first candidate, which
            // if kept leaves two entries once the answer is added.
            if (i >= optionsCount - 1) {
                break;
            }
        }
        ArrayList<WordItem> withAnswer = this.options;
        Intrinsics.checkNotNull(withAnswer);
        WordItem answerToAdd = this.answer;
        Intrinsics.checkNotNull(answerToAdd);
        withAnswer.add(answerToAdd);
        ArrayList<WordItem> filled = this.options;
        Intrinsics.checkNotNull(filled);
        // Example: optionsCount 4 with one usable variant gives [v, answer], so two more answers
        // are appended and the answer appears three times.
        if (filled.size() < optionsCount) {
            ArrayList<WordItem> toPad = this.options;
            Intrinsics.checkNotNull(toPad);
            int missing = optionsCount - toPad.size();
            for (int i3 = 0; i3 < missing; i3++) {
                ArrayList<WordItem> padded = this.options;
                Intrinsics.checkNotNull(padded);
                WordItem filler = this.answer;
                Intrinsics.checkNotNull(filler);
                padded.add(filler);
            }
        }
        ArrayList<WordItem> shuffled = this.options;
        Intrinsics.checkNotNull(shuffled);
        // Shuffling moves the answer, appended last, to a random position.
        Collections.shuffle(shuffled);
    }

    public final void fillOptionsQuick(int optionsCount, @Nullable ArrayList<WordItem> variants, @Nullable WordItem answer) {
        this.options = new ArrayList<>();
        this.answer = answer;
        Intrinsics.checkNotNull(variants);
        int size = variants.size();
        int i = 0;
        for (int i2 = 0; i2 < size; i2++) {
            ArrayList<WordItem> selected = this.options;
            Intrinsics.checkNotNull(selected);
            selected.add(variants.get(i2));
            i++;
            // With optionsCount 1 or less, one variant is still taken before this check stops the
            // loop; with fewer variants than optionsCount - 1, the list ends up shorter than
            // optionsCount.
            if (i >= optionsCount - 1) {
                break;
            }
        }
        ArrayList<WordItem> withAnswer = this.options;
        Intrinsics.checkNotNull(withAnswer);
        WordItem answerToAdd = this.answer;
        Intrinsics.checkNotNull(answerToAdd);
        withAnswer.add(answerToAdd);
        ArrayList<WordItem> shuffled = this.options;
        Intrinsics.checkNotNull(shuffled);
        Collections.shuffle(shuffled);
        this.ready = false;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }
}
