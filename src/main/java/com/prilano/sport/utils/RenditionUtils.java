package com.prilano.sport.utils;

import com.prilano.sport.foliomodel.Dimension;
import com.prilano.sport.foliomodel.SupportedOrientations;
import com.prilano.sport.foliomodel.TargetDimension;
import com.prilano.sport.library.model.LibraryModel;
import com.prilano.sport.model.Orientation;
import com.prilano.sport.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class for supporting the process of graphic rendition selection.
 * It analyses dimensional information of the various renditions to find the best match to device display space.
 */
@Singleton
public class RenditionUtils
{
    @Inject
    LibraryModel _libraryModel;

    @Inject
    FolioDescriptorUtils _folioDescriptorUtils;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    public RenditionUtils()
    {
    }

    /**
     * Filters a set of folio descriptors to contain only the folio descriptor for the best supported rendition.
     * <p/>
     * Folio descriptors are grouped by issue id (plus subpath for stage folios). Within a group, a viewable folio
     * descriptor is preferred; otherwise the one ranked higher by {@link #compareFolioRenditions} wins, and on a tie
     * the one with the earlier date.
     *
     * @param folioDescriptors the folio descriptors
     * @return a list of the folio descriptors for the best matched renditions
     */
    public List<FolioDescriptor> filterFolioByRenditions(List<FolioDescriptor> folioDescriptors)
    {
        // Maps group key to the best descriptor seen so far; each later descriptor in the same
        // group either replaces it or is dropped.
        Map<String, FolioDescriptor> result = new HashMap<String, FolioDescriptor>();
        // Display spaces and orientation are read once, before the loop, so every comparison in
        // the call uses the same device metrics.
        Dimension portraitDisplaySpace = _deviceUtils.getPortraitDisplaySpace();
        Dimension landscapeDisplaySpace = _deviceUtils.getLandscapeDisplaySpace();
        Orientation primaryOrientation = _deviceUtils.getDefaultOrientation();

        for (FolioDescriptor folioDescriptor : folioDescriptors)
        {
            //  Group and prioritize within the group.  Groups are issueIds.
            String key = folioDescriptor.issueId;
            if (_folioDescriptorUtils.isStage(folioDescriptor))
            {
                // Stage folios that share an issue id but differ by subpath become separate
                // groups, so each subpath keeps its own best rendition.
                key = key + "_" + folioDescriptor.subpath;
            }
            FolioDescriptor existingFolioDescriptor = result.get(key);
            if (existingFolioDescriptor == null)
            {
                //  New group.
                result.put(key, folioDescriptor);
            }
            else
            {
                // Once a group holds a viewable descriptor it is never replaced, even by another
                // viewable one; the first viewable one seen wins.
                if (_folioDescriptorUtils.isViewable(existingFolioDescriptor))
                {
                    //  If the existing one is viewable, leave it be.
                    continue;
                }
                else if (_folioDescriptorUtils.isViewable(folioDescriptor))
                {
                    //  New one is viewable.
                    result.put(key, folioDescriptor);
                }
                else
                {
                    //  Prioritized by compareFolioRenditions.
                    //  If that's a tie, prefer the one with the earlier date.
                    int comp = compareFolioRenditions(folioDescriptor, existingFolioDescriptor, portraitDisplaySpace,
                            landscapeDisplaySpace, primaryOrientation);
                    // A positive result means the new descriptor ranks higher, so it replaces the
                    // current one.
                    if (comp > 0)
                    {
                        result.put(key, folioDescriptor);
                    }
                    else if (comp == 0)
                    {
                        Date newDate = folioDescriptor.date;
                        Date existingDate = existingFolioDescriptor.date;
                        // A dated descriptor beats an undated one, and the earlier of two dates
                        // wins. Equal dates, or a null new date, keep the existing one.
                        if (newDate != null && existingDate == null ||
                                newDate != null && existingDate != null && newDate.before(existingDate))
                        {
                            result.put(key, folioDescriptor);
                        }
                    }
                }
            }
        }

        // HashMap iteration order is unspecified, so the returned list follows no input or group
        // order.
        return new ArrayList<FolioDescriptor>(result.values());
    }

    /**
     * @param folioDescriptor the folio descriptor
     * @return the number of pixels of the folio's target dimensions
     */
    protected Integer getFolioPixelCount(FolioDescriptor folioDescriptor)
    {
        TargetDimension targetDimension = folioDescriptor.targetDimensions;
        // This multiplies two ints, so it wraps past Integer.MAX_VALUE. For example, 1536 x 2048
        // gives 3145728.
        return targetDimension.narrowDimension * targetDimension.wideDimension;
    }

    /*
     *  Marks each supported orientation in which the folio is at least as large as the display space.
     */
    protected Map<Orientation, Integer> largerThanDisplaySpace(FolioDescriptor folioDescriptor,
                                                               Dimension portraitDisplaySpace, Dimension landscapeDisplaySpace)
    {
        // Both keys start at 0, so callers can always unbox both entries, even for orientations
        // the folio does not support.
        Map<Orientation, Integer> map = new HashMap<Orientation, Integer>();
        map.put(Orientation.LANDSCAPE, 0);
        map.put(Orientation.PORTRAIT, 0);

        SupportedOrientations supportedOrientations = _folioDescriptorUtils.evaluateSupportedOrientations(folioDescriptor);
        TargetDimension targetDimension = folioDescriptor.targetDimensions;

        // A null result from evaluateSupportedOrientations is treated the same as BOTH.
        if (supportedOrientations == null ||
                supportedOrientations == SupportedOrientations.BOTH ||
                supportedOrientations == SupportedOrientations.PORTRAIT_ONLY)
        {
            boolean portraitFit = false;
            // In portrait the narrow side is checked against the width and the wide side against
            // the height. Both must be at least as large for the folio to count as covering the
            // display.
            if (targetDimension.narrowDimension >= portraitDisplaySpace.width)
            {
                if (targetDimension.wideDimension >= portraitDisplaySpace.height)
                {
                    portraitFit = true;
                }
            }
            if (portraitFit)
            {
                map.put(Orientation.PORTRAIT, 1);
            }

        }
        if (supportedOrientations == null ||
                supportedOrientations == SupportedOrientations.BOTH ||
                supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY)
        {
            boolean landscapeFit = false;
            // In landscape the axes swap: the narrow side is checked against the display height
            // and the wide side against the width.
            if (targetDimension.narrowDimension >= landscapeDisplaySpace.height)
            {
                if (targetDimension.wideDimension >= landscapeDisplaySpace.width)
                {
                    landscapeFit = true;
                }
            }
            if (landscapeFit)
            {
                map.put(Orientation.LANDSCAPE, 1);
            }
        }
        return map;
    }

    /**
     * @param folioDescriptor        the folio descriptor
     * @param portraitDisplaySpace   the device portrait display space
     * @param landscapeDisplaySpace  the device landscape display space
     * @return the area of the letter box bars for each supported orientation (Integer.MAX_VALUE for unsupported ones)
     */
    protected Map<Orientation, Integer> getFolioLetterBoxArea(FolioDescriptor folioDescriptor,
                                                              Dimension portraitDisplaySpace, Dimension landscapeDisplaySpace)
    {

        Map<Orientation, Integer> map = new HashMap<Orientation, Integer>();
        // Unsupported orientations keep Integer.MAX_VALUE, so they always lose a lower-is-better
        // comparison.
        map.put(Orientation.LANDSCAPE, Integer.MAX_VALUE);
        map.put(Orientation.PORTRAIT, Integer.MAX_VALUE);

        SupportedOrientations supportedOrientations = _folioDescriptorUtils.evaluateSupportedOrientations(folioDescriptor);
        TargetDimension targetDimension = folioDescriptor.targetDimensions;

        int area;
        if (supportedOrientations == null ||
                supportedOrientations == SupportedOrientations.BOTH ||
                supportedOrientations == SupportedOrientations.PORTRAIT_ONLY)
        {
            // This is the folio's width once it is scaled to fill the portrait height. For
            // example, a 768x1024 folio on an 800x1280 display gives 768*1280/1024 = 960.
            int effectiveWidth = (int) ((float) targetDimension.narrowDimension * portraitDisplaySpace.height / targetDimension.wideDimension);
            // If the scaled width overflows the display, the folio is scaled to the width instead,
            // and the bars go above and below. In the example, height = 1024*800/768 = 1066, and
            // area = (1280-1066)*800 = 171200.
            if(effectiveWidth > portraitDisplaySpace.width)
            {
                int newWidth = portraitDisplaySpace.width;
                int effectiveHeight = (int) ((float) targetDimension.wideDimension * newWidth / targetDimension.narrowDimension);
                area = (portraitDisplaySpace.height - effectiveHeight) * newWidth;
            }
            else
            {
                // Otherwise the bars go on the sides. Their area is the display height times the
                // unused width.
                area = portraitDisplaySpace.height * (portraitDisplaySpace.width - effectiveWidth);
            }
            map.put(Orientation.PORTRAIT, area);
        }
        if (supportedOrientations == null ||
                supportedOrientations == SupportedOrientations.BOTH ||
                supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY)
        {
            // In landscape the wide side lies along the width, so the scaling uses the inverse
            // ratio of the portrait case.
            int effectiveWidth = (int) ((float) targetDimension.wideDimension * landscapeDisplaySpace.height / targetDimension.narrowDimension);
            if(effectiveWidth > landscapeDisplaySpace.width)
            {
                int newWidth = landscapeDisplaySpace.width;
                int effectiveHeight = (int) ((float) targetDimension.narrowDimension * newWidth / targetDimension.wideDimension);
                area = (landscapeDisplaySpace.height - effectiveHeight) * newWidth;
            }
            else
            {
                area = landscapeDisplaySpace.height * (landscapeDisplaySpace.width - effectiveWidth);
            }
            map.put(Orientation.LANDSCAPE, area);
        }
        return map;
    }

    /**
     * @param folioDescriptor        the folio descriptor
     * @param portraitDisplaySpace   the device portrait display space
     * @param landscapeDisplaySpace  the device landscape display space
     * @param primaryOrientation     the main orientation for the device
     * @return per orientation, 2 for an exact match in the primary orientation, 1 for an exact match in the other, 0 otherwise
     */
    protected Map<Orientation, Integer> matchDisplaySpace(FolioDescriptor folioDescriptor,
                                                          Dimension portraitDisplaySpace, Dimension landscapeDisplaySpace, Orientation primaryOrientation)
    {

        Map<Orientation, Integer> map = new HashMap<Orientation, Integer>();
        // Both orientations default to 0, meaning no exact pixel match.
        map.put(Orientation.LANDSCAPE, 0);
        map.put(Orientation.PORTRAIT, 0);
        SupportedOrientations supportedOrientations = _folioDescriptorUtils.evaluateSupportedOrientations(folioDescriptor);
        TargetDimension targetDimension = folioDescriptor.targetDimensions;

        if (supportedOrientations == null ||
                supportedOrientations == SupportedOrientations.BOTH ||
                supportedOrientations == SupportedOrientations.PORTRAIT_ONLY)
        {
            boolean portraitFit = false;
            if (targetDimension.narrowDimension == portraitDisplaySpace.width)
            {
                if (targetDimension.wideDimension == portraitDisplaySpace.height)
                {
                    portraitFit = true;
                }
            }
            if (portraitFit)
            {
                // An exact match scores 2 in the device's primary orientation and 1 in the other,
                // so the most a folio can score is 3.
                map.put(Orientation.PORTRAIT, (primaryOrientation == Orientation.PORTRAIT ? 2 : 1));
            }
        }
        if (supportedOrientations == null ||
                supportedOrientations == SupportedOrientations.BOTH ||
                supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY)
        {
            boolean landscapeFit = false;
            // As in largerThanDisplaySpace, landscape compares the narrow side with the display
            // height.
            if (targetDimension.narrowDimension == landscapeDisplaySpace.height)
            {
                if (targetDimension.wideDimension == landscapeDisplaySpace.width)
                {
                    landscapeFit = true;
                }
            }
            if (landscapeFit)
            {
                map.put(Orientation.LANDSCAPE, (primaryOrientation == Orientation.LANDSCAPE ? 2 : 1));
            }

        }

        return map;
    }

    /**
     * Compares two different renditions.
     * 1. Prefer the rendition with the higher exact match score for the display space.
     * 2. If at least one doesn't cover the display space, prefer the one covering it in more orientations,
     *    then the one with more pixels.
     * 3. Otherwise prefer the smaller letter box area for the primary orientation, then for the other orientation.
     *
     * @param folioDescriptor1      the first folio descriptor
     * @param folioDescriptor2      the folio descriptor for second rendition
     * @param portraitDisplaySpace  the device portrait display space
     * @param landscapeDisplaySpace the device landscape display space
     * @param primaryOrientation    the main orientation for the device
     * @return comparison of renditions
     */
    protected int compareFolioRenditions(FolioDescriptor folioDescriptor1, FolioDescriptor folioDescriptor2,
                                         Dimension portraitDisplaySpace, Dimension landscapeDisplaySpace,
                                         Orientation primaryOrientation)
    {

        int result = 0;
        Map<Orientation, Integer> exactMatchScore1 = matchDisplaySpace(folioDescriptor1, portraitDisplaySpace,
                landscapeDisplaySpace, primaryOrientation);
        int score1 = exactMatchScore1.get(Orientation.PORTRAIT) + exactMatchScore1.get(Orientation.LANDSCAPE);
        Map<Orientation, Integer> exactMatchScore2 = matchDisplaySpace(folioDescriptor2, portraitDisplaySpace,
                landscapeDisplaySpace, primaryOrientation);
        int score2 = exactMatchScore2.get(Orientation.PORTRAIT) + exactMatchScore2.get(Orientation.LANDSCAPE);
        // Exact matches dominate: if either folio matches exactly in any orientation, only the
        // match scores decide, and the fit and letter-box checks are skipped.
        if(score1 > 0 || score2 > 0)
        {
            result = ((Integer)score1).compareTo(score2);
        }
        else
        {
            Map<Orientation, Integer> fitScore1 = largerThanDisplaySpace(folioDescriptor1, portraitDisplaySpace,
                    landscapeDisplaySpace);
            int sum1 = fitScore1.get(Orientation.PORTRAIT) + fitScore1.get(Orientation.LANDSCAPE);

            Map<Orientation, Integer> fitScore2 = largerThanDisplaySpace(folioDescriptor2, portraitDisplaySpace,
                    landscapeDisplaySpace);
            int sum2 = fitScore2.get(Orientation.PORTRAIT) + fitScore2.get(Orientation.LANDSCAPE);

            // A zero product means at least one of the folios covers the display in no
            // orientation.
            if (sum1 * sum2 == 0)
            {
                //  At least one doesn't cover the display space.  Get the one that covers it in more orientations.
                if (sum1 != sum2)
                {
                    result = ((Integer) sum1).compareTo(sum2);
                }
                else
                {
                    // If both folios cover the display in the same number of orientations (here
                    // none), the one with more pixels ranks higher.
                    result = getFolioPixelCount(folioDescriptor1).compareTo(getFolioPixelCount(folioDescriptor2));
                }
            }
            else
            {
                Map<Orientation, Integer> map1 = getFolioLetterBoxArea(folioDescriptor1, portraitDisplaySpace,
                        landscapeDisplaySpace);
                // Unboxing is safe because getFolioLetterBoxArea always fills both orientation
                // keys.
                int value1 = map1.get(primaryOrientation);

                Map<Orientation, Integer> map2 = getFolioLetterBoxArea(folioDescriptor2, portraitDisplaySpace,
                        landscapeDisplaySpace);
                int value2 = map2.get(primaryOrientation);

                //  Use negative because we prefer lower numbers.
                result = -((Integer) value1).compareTo(value2);

                if(result == 0)
                {
                    //  Lower numbers are also better.
                    Orientation secondaryOrientation = primaryOrientation == Orientation.PORTRAIT ? Orientation.LANDSCAPE :
                            Orientation.PORTRAIT;
                    // The secondary orientation only breaks a tie in the primary orientation's
                    // letter-box area.
                    result = -map1.get(secondaryOrientation).compareTo(map2.get(secondaryOrientation));
                }
            }
        }

        return result;
    }
}
