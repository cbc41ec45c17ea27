/*
 * Compares a source and a target collection, or the key sets of two maps, and reports each element
 * as CREATE (only in source), DELETE (only in target) or UPDATE (present in both by compareTo but
 * differing by equals, or with differing map values). Both public methods copy and sort their
 * inputs, then walk them in step with two peeking iterators, so each call costs a sort plus one
 * linear merge. Diffs come out in merge order. The component holds no state besides its logger, so
 * calls are independent of each other.
 */
package com.vmware.vidm.dirsynclib.sync.differ;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;
import com.google.common.collect.PeekingIterator;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.AttributeObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.Diff;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public final class SortedDiffer {
    private static final Logger logger = LoggerFactory.getLogger(SortedDiffer.class);

    /**
     * Diff for two collections. Both are copied and sorted before being merged
     */
    public <T extends Comparable<T>> List<Diff<T>> diff(@Nonnull Collection<T> source,
            @Nonnull Collection<T> target) {
        // Null inputs fail fast here with NullPointerException; empty collections are allowed and
        // simply yield an all-CREATE or all-DELETE result.
        Preconditions.checkNotNull(source);
        Preconditions.checkNotNull(target);

        // Sorting copies leaves the callers' collections untouched and lets the merge rely on
        // ascending order; compareTo sets that order and also decides which source and target
        // elements count as the same object.
        List<T> sourceList = new ArrayList<>(source);
        List<T> targetList = new ArrayList<>(target);
        Collections.sort(sourceList);
        Collections.sort(targetList);

        PeekingIterator<T> sourceIterator = Iterators.peekingIterator(sourceList.iterator());
        PeekingIterator<T> targetIterator = Iterators.peekingIterator(targetList.iterator());

        List<Diff<T>> diffs = new ArrayList<>();
        // Example: source [a, b, d], target [b, c, d2], with d2 comparing equal to d but not
        // equals. The passes give CREATE a, then b matches with no diff, then DELETE c, then
        // UPDATE d with d2, after which both iterators are exhausted.
        while (moreInBoth(sourceIterator, targetIterator)) {
            // merge source and target
            while (moreInBoth(sourceIterator, targetIterator)
                    && sourceIterator.peek().compareTo(targetIterator.peek()) < 0) {
                diffs.add(new Diff<>(Diff.Type.CREATE, sourceIterator.peek()));
                sourceIterator.next();
            }
            while (moreInBoth(sourceIterator, targetIterator)
                    && sourceIterator.peek().compareTo(targetIterator.peek()) > 0) {
                diffs.add(new Diff<>(Diff.Type.DELETE, targetIterator.peek()));
                targetIterator.next();
            }
            // Equal keys are consumed in pairs, so duplicates match one to one; with source [a, a]
            // and target [a], the spare a is reported later as CREATE.
            while (moreInBoth(sourceIterator, targetIterator)
                    && sourceIterator.peek().compareTo(targetIterator.peek()) == 0) {
                // Compare the attributes to see if it has been updated
                if (!sourceIterator.peek().equals(targetIterator.peek())) {
                    // Log attribute value difference - If required
                    logAttributeValueDifferencesIfRequired(sourceIterator, targetIterator);
                    // An UPDATE keeps both sides, the source element first and the target element
                    // second.
                    diffs.add(new Diff<>(Diff.Type.UPDATE, sourceIterator.peek(), targetIterator.peek()));
                }
                sourceIterator.next();
                targetIterator.next();
            }
        }
        // Here are iterators which have more values which are of type CREATE and DELETE respectively
        while (sourceIterator.hasNext()) {
            // Once one side is exhausted, whatever remains on the other side has no counterpart;
            // at most one of these two tail loops finds anything to emit.
            diffs.add(new Diff<>(Diff.Type.CREATE, sourceIterator.peek()));
            sourceIterator.next();
        }

        while (targetIterator.hasNext()) {
            diffs.add(new Diff<>(Diff.Type.DELETE, targetIterator.peek()));
            targetIterator.next();
        }
        return diffs;
    }

    /**
     * Does work only when both peeked elements are CanonicalObject instances; other element types,
     * such as plain strings, are never logged.
     */
    private <T extends Comparable<T>> void logAttributeValueDifferencesIfRequired(
            PeekingIterator<T> sourceIterator, PeekingIterator<T> targetIterator) {
        //Only directory objects are logged
        if (sourceIterator.peek() instanceof CanonicalObject && targetIterator.peek() instanceof CanonicalObject) {
            // Cast it to Attribute object
            AttributeObject sourceAttributeObject = (AttributeObject) sourceIterator.peek();
            AttributeObject targetAttributeObject = (AttributeObject) targetIterator.peek();

            logAttributeValueDifference(sourceAttributeObject, targetAttributeObject);
        }
    }

    private void logAttributeValueDifference(AttributeObject sourceAttributeObject,
            AttributeObject targetAttributeObject) {
        // The whole attribute walk is skipped unless debug logging is on, so it adds no cost in
        // normal runs.
        if (logger.isDebugEnabled()) {
            if (!sourceAttributeObject.equals(targetAttributeObject)) {
                logger.debug("There is some difference in the attribute values between these 2 objects");

                //iterate through source attributes and compare with target value
                for (String attributeName : sourceAttributeObject.getAttributeNames()) {

                    // The user name is logged for every compared object that has one, whether or
                    // not it changed, so the lines that follow can be tied to a user.
                    if (attributeName.equals("userName")) {
                        logger.debug("User Name : {}",
                                sourceAttributeObject.getOneAttributeValue(attributeName));
                    }

                    // Only attribute names of the source object are checked; an attribute present
                    // only on the target is not reported.
                    if (!sourceAttributeObject.getOneAttributeValue(attributeName)
                            .equals(targetAttributeObject.getOneAttributeValue(attributeName))) {
                        logger.debug("Attribute name : {}", attributeName);
                        logger.debug("Source Attribute value : {}",
                                sourceAttributeObject.getOneAttributeValue(attributeName));
                        logger.debug("Destination Attribute value : {}",
                                targetAttributeObject.getOneAttributeValue(attributeName));
                    }
                }
            } else {
                logger.debug("Seems attribute objects are equal");
            }
        }
    }

    /**
     * Merges the key sets exactly as diff does, but map values decide UPDATE and travel with the
     * result. CREATE and UPDATE carry the source value as their second element, which
     * getMembershipSyncActions reads through getElementRhs to tell a direct membership. DELETE
     * carries only the key.
     */
    public <T extends Comparable<T>> List<Diff<T>> mapDiff(@Nonnull Map<T, T> source,
            @Nonnull Map<T, T> target) {
        Preconditions.checkNotNull(source);
        Preconditions.checkNotNull(target);
        // Keys are unique within each map, so unlike diff there are no duplicate pairs to match.
        List<T> sourceList = new ArrayList<>(source.keySet());
        List<T> targetList = new ArrayList<>(target.keySet());
        Collections.sort(sourceList);
        Collections.sort(targetList);
        PeekingIterator<T> sourceIterator = Iterators.peekingIterator(sourceList.iterator());
        PeekingIterator<T> targetIterator = Iterators.peekingIterator(targetList.iterator());
        List<Diff<T>> diffs = new ArrayList<>();
        while (moreInBoth(sourceIterator, targetIterator)) {
            // merge source and target
            while (moreInBoth(sourceIterator, targetIterator)
                    && sourceIterator.peek().compareTo(targetIterator.peek()) < 0) {
                diffs.add(new Diff<>(Diff.Type.CREATE, sourceIterator.peek(), source.get(sourceIterator.peek())));
                sourceIterator.next();
            }
            while (moreInBoth(sourceIterator, targetIterator)
                    && sourceIterator.peek().compareTo(targetIterator.peek()) > 0) {
                diffs.add(new Diff<>(Diff.Type.DELETE, targetIterator.peek()));
                targetIterator.next();
            }
            while (moreInBoth(sourceIterator, targetIterator)
                    && sourceIterator.peek().compareTo(targetIterator.peek()) == 0) {
                // Compare the Map Values to see if it has been updated
                if (!source.get(sourceIterator.peek()).equals(target.get(targetIterator.peek()))) {
                    // Example: source {u1=DIRECT} and target {u1=INDIRECT} give UPDATE u1 carrying
                    // DIRECT; equal values give no diff.
                    diffs.add(new Diff<>(Diff.Type.UPDATE, sourceIterator.peek(), source.get(sourceIterator.peek())));
                }
                sourceIterator.next();
                targetIterator.next();
            }
        }
        while (sourceIterator.hasNext()) {
            diffs.add(new Diff<>(Diff.Type.CREATE, sourceIterator.peek(), source.get(sourceIterator.peek())));
            sourceIterator.next();
        }

        while (targetIterator.hasNext()) {
            diffs.add(new Diff<>(Diff.Type.DELETE, targetIterator.peek()));
            targetIterator.next();
        }
        return diffs;
    }

    /**
     * Guards every merge pass; once either iterator is empty the merge stops and the tail loops
     * take over.
     */
    private <T extends Comparable<T>> boolean moreInBoth(Iterator<T> source, Iterator<T> target) {
        return source.hasNext() && target.hasNext();
    }
}
