/*
 * Pairs int arrays of IDs with int index constants that give positions inside those arrays, so a
 * value is read as array[index] with both parts taken from this class. Every index constant has a
 * literal initializer, so Java inlines it into calling code, while each array is built once when
 * the class initializes. The index constants are interleaved across arrays rather than grouped.
 * Every array is in ascending order with no value repeated inside it. An index fits only the array
 * its name ties it to, because the same number picks different IDs in different arrays.
 */
package app.resources;

// Each index constant is a position within the attribute array named in front of "Index".
public abstract class StyleableResourceIds{
	/**
	 * Picks styleableGroupAttrIds[2], which is 2130968736. The same index into styleableAttrIds
	 * gives 2130968639, so an index must not be used on another array.
	 */
	public static final int styleableGroupAttrIdsIndex2 = 2;
	/**
	 * Positions in styleableViewAttrIds run from 0 to 130 across its 131 entries. The View
	 * constants here name only 0, 1, 86 and the run 116 to 126.
	 */
	public static final int styleableViewAttrIdsIndex0 = 0;
	/**
	 * styleableBottomAttrIds has 23 entries, and its constants cover every position from 0 to 22.
	 */
	public static final int styleableBottomAttrIdsIndex1 = 1;
	public static final int styleableGroupAttrIdsIndex3 = 3;
	public static final int styleableViewAttrIdsIndex1 = 1;
	public static final int styleableBottomAttrIdsIndex2 = 2;
	/**
	 * The five Fab constants cover all of styleableFabAttrIds, and index 4 picks its last entry,
	 * 2130969116.
	 */
	public static final int styleableFabAttrIdsIndex0 = 0;
	public static final int styleableBadgeAttrIdsIndex0 = 0;
	public static final int styleableGroupAttrIdsIndex4 = 4;
	/**
	 * Worked example: 86 is 4 times 21 plus 2, so it is the third value on the twenty-second row
	 * of styleableViewAttrIds, which is 2130969106.
	 */
	public static final int styleableViewAttrIdsIndex86 = 86;
	public static final int styleableBottomAttrIdsIndex3 = 3;
	public static final int styleableFabAttrIdsIndex1 = 1;
	public static final int styleableBadgeAttrIdsIndex1 = 1;
	public static final int styleableGroupAttrIdsIndex5 = 5;
	/**
	 * Starts the run 116 to 126, which reads from 2130969279 at index 116 up to 2130969299 at
	 * index 126 of styleableViewAttrIds.
	 */
	public static final int styleableViewAttrIdsIndex116 = 116;
	public static final int styleableBottomAttrIdsIndex4 = 4;
	public static final int styleableFabAttrIdsIndex2 = 2;
	public static final int styleableBadgeAttrIdsIndex2 = 2;
	public static final int styleableViewAttrIdsIndex117 = 117;
	public static final int styleableBottomAttrIdsIndex5 = 5;
	public static final int styleableFabAttrIdsIndex3 = 3;
	public static final int styleableViewAttrIdsIndex118 = 118;
	public static final int styleableBottomAttrIdsIndex6 = 6;
	public static final int styleableFabAttrIdsIndex4 = 4;
	/**
	 * Snackbar indices 0 to 2 cover all three entries of styleableSnackbarAttrIds. Its entry
	 * 16842960 is at index 0 here but at index 2 in styleableBottomAttrIds and
	 * styleableImageAttrIds.
	 */
	public static final int styleableSnackbarAttrIdsIndex0 = 0;
	/**
	 * Chip constants 0 to 7 span all eight entries of styleableChipAttrIds.
	 */
	public static final int styleableChipAttrIdsIndex0 = 0;
	public static final int styleableViewAttrIdsIndex119 = 119;
	public static final int styleableBottomAttrIdsIndex7 = 7;
	public static final int styleableSnackbarAttrIdsIndex1 = 1;
	public static final int styleableChipAttrIdsIndex1 = 1;
	public static final int styleableViewAttrIdsIndex120 = 120;
	public static final int styleableBottomAttrIdsIndex8 = 8;
	public static final int styleableSnackbarAttrIdsIndex2 = 2;
	public static final int styleableChipAttrIdsIndex2 = 2;
	public static final int styleableViewAttrIdsIndex121 = 121;
	public static final int styleableBottomAttrIdsIndex9 = 9;
	public static final int styleableChipAttrIdsIndex3 = 3;
	public static final int styleableViewAttrIdsIndex122 = 122;
	public static final int styleableBottomAttrIdsIndex10 = 10;
	public static final int styleableChipAttrIdsIndex4 = 4;
	public static final int styleableViewAttrIdsIndex123 = 123;
	public static final int styleableBottomAttrIdsIndex11 = 11;
	/**
	 * TextInput constants skip 3 to 9. Only 0 to 2 and 10 to 15 name positions in the 16-entry
	 * styleableTextInputAttrIds.
	 */
	public static final int styleableTextInputAttrIdsIndex0 = 0;
	public static final int styleableChipAttrIdsIndex5 = 5;
	public static final int styleableViewAttrIdsIndex124 = 124;
	public static final int styleableBottomAttrIdsIndex12 = 12;
	public static final int styleableTextInputAttrIdsIndex1 = 1;
	public static final int styleableChipAttrIdsIndex6 = 6;
	public static final int styleableViewAttrIdsIndex125 = 125;
	public static final int styleableBottomAttrIdsIndex13 = 13;
	public static final int styleableTextInputAttrIdsIndex2 = 2;
	public static final int styleableChipAttrIdsIndex7 = 7;
	public static final int styleableViewAttrIdsIndex126 = 126;
	public static final int styleableBottomAttrIdsIndex14 = 14;
	public static final int styleableTextInputAttrIdsIndex10 = 10;
	public static final int styleableBottomAttrIdsIndex15 = 15;
	public static final int styleableTextInputAttrIdsIndex11 = 11;
	/**
	 * styleableIndicatorAttrIds holds one entry, so 0 is its only valid index.
	 */
	public static final int styleableIndicatorAttrIdsIndex0 = 0;
	public static final int styleableBottomAttrIdsIndex16 = 16;
	public static final int styleableTextInputAttrIdsIndex12 = 12;
	public static final int styleableBottomAttrIdsIndex17 = 17;
	public static final int styleableTextInputAttrIdsIndex13 = 13;
	public static final int styleableBottomAttrIdsIndex18 = 18;
	public static final int styleableTextInputAttrIdsIndex14 = 14;
	/**
	 * Extra constants name positions 1 to 3 of the four-entry styleableExtraAttrIds.
	 */
	public static final int styleableExtraAttrIdsIndex1 = 1;
	public static final int styleableSliderAttrIdsIndex0 = 0;
	public static final int styleableBottomAttrIdsIndex19 = 19;
	public static final int styleableTextInputAttrIdsIndex15 = 15;
	public static final int styleableExtraAttrIdsIndex2 = 2;
	public static final int styleableSliderAttrIdsIndex1 = 1;
	public static final int styleableBottomAttrIdsIndex20 = 20;
	public static final int styleableExtraAttrIdsIndex3 = 3;
	public static final int styleableSliderAttrIdsIndex2 = 2;
	public static final int styleableBottomAttrIdsIndex21 = 21;
	/**
	 * styleableActionAttrIds has 30 entries, and its constants cover 0 and 2 to 29. Index 2 reads
	 * 2130968682.
	 */
	public static final int styleableActionAttrIdsIndex0 = 0;
	public static final int styleableSliderAttrIdsIndex3 = 3;
	public static final int styleableBottomAttrIdsIndex22 = 22;
	public static final int styleableActionAttrIdsIndex2 = 2;
	public static final int styleableTabAttrIdsIndex0 = 0;
	public static final int styleableActionAttrIdsIndex3 = 3;
	public static final int styleableTabAttrIdsIndex1 = 1;
	/**
	 * Span constants pick positions 1, 5, 7 and 8 of the nine-entry styleableSpanAttrIds. Index 8,
	 * its last position, reads 2130969189.
	 */
	public static final int styleableSpanAttrIdsIndex1 = 1;
	public static final int styleableActionAttrIdsIndex4 = 4;
	public static final int styleableTabAttrIdsIndex2 = 2;
	public static final int styleableSpanAttrIdsIndex5 = 5;
	public static final int styleableActionAttrIdsIndex5 = 5;
	public static final int styleableTabAttrIdsIndex3 = 3;
	public static final int styleableSpanAttrIdsIndex7 = 7;
	public static final int styleableActionAttrIdsIndex6 = 6;
	public static final int styleableSpanAttrIdsIndex8 = 8;
	public static final int styleableActionAttrIdsIndex7 = 7;
	/**
	 * The styleableAttrIdsIndex constants name 18 of the 29 positions in styleableAttrIds,
	 * sparsely, from 0 up to 28.
	 */
	public static final int styleableAttrIdsIndex0 = 0;
	public static final int styleableCardAttrIdsIndex0 = 0;
	public static final int styleableActionAttrIdsIndex8 = 8;
	public static final int styleableAttrIdsIndex1 = 1;
	public static final int styleableCardAttrIdsIndex1 = 1;
	/**
	 * Font constants exist for positions 0 and 2 of the three-entry styleableFontAttrIds.
	 */
	public static final int styleableFontAttrIdsIndex0 = 0;
	public static final int styleableActionAttrIdsIndex9 = 9;
	public static final int styleableAttrIdsIndex2 = 2;
	public static final int styleableCardAttrIdsIndex2 = 2;
	public static final int styleableFontAttrIdsIndex2 = 2;
	public static final int styleableActionAttrIdsIndex10 = 10;
	public static final int styleableAttrIdsIndex3 = 3;
	public static final int styleableCardAttrIdsIndex3 = 3;
	public static final int styleableListAttrIdsIndex0 = 0;
	public static final int styleableActionAttrIdsIndex11 = 11;
	public static final int styleableAttrIdsIndex7 = 7;
	public static final int styleableCardAttrIdsIndex4 = 4;
	public static final int styleableListAttrIdsIndex1 = 1;
	public static final int styleableActionAttrIdsIndex12 = 12;
	public static final int styleableAttrIdsIndex9 = 9;
	public static final int styleableCardAttrIdsIndex5 = 5;
	public static final int styleableListAttrIdsIndex2 = 2;
	public static final int styleableSpacerAttrIdsIndex0 = 0;
	public static final int styleableActionAttrIdsIndex13 = 13;
	public static final int styleableAttrIdsIndex10 = 10;
	public static final int styleableCardAttrIdsIndex6 = 6;
	public static final int styleableListAttrIdsIndex3 = 3;
	public static final int styleableSpacerAttrIdsIndex1 = 1;
	public static final int styleableActionAttrIdsIndex14 = 14;
	public static final int styleableAttrIdsIndex12 = 12;
	public static final int styleableListAttrIdsIndex4 = 4;
	public static final int styleableActionAttrIdsIndex15 = 15;
	public static final int styleableAttrIdsIndex13 = 13;
	/**
	 * Toolbar constants run from 1 to 14 and add 17 and 18, out of the 21 positions in
	 * styleableToolbarAttrIds.
	 */
	public static final int styleableToolbarAttrIdsIndex1 = 1;
	public static final int styleableListAttrIdsIndex5 = 5;
	/**
	 * Coordinator constants 0 to 16 cover the 17 entries of styleableCoordinatorAttrIds.
	 */
	public static final int styleableCoordinatorAttrIdsIndex0 = 0;
	public static final int styleableActionAttrIdsIndex16 = 16;
	public static final int styleableAttrIdsIndex14 = 14;
	public static final int styleableToolbarAttrIdsIndex2 = 2;
	public static final int styleableListAttrIdsIndex6 = 6;
	public static final int styleableCoordinatorAttrIdsIndex1 = 1;
	public static final int styleableActionAttrIdsIndex17 = 17;
	public static final int styleableAttrIdsIndex15 = 15;
	public static final int styleableToolbarAttrIdsIndex3 = 3;
	public static final int styleableListAttrIdsIndex7 = 7;
	public static final int styleableCoordinatorAttrIdsIndex2 = 2;
	public static final int styleableActionAttrIdsIndex18 = 18;
	public static final int styleableAttrIdsIndex17 = 17;
	public static final int styleableToolbarAttrIdsIndex4 = 4;
	public static final int styleableListAttrIdsIndex8 = 8;
	public static final int styleableCoordinatorAttrIdsIndex3 = 3;
	public static final int styleableActionAttrIdsIndex19 = 19;
	public static final int styleableAttrIdsIndex20 = 20;
	public static final int styleableToolbarAttrIdsIndex5 = 5;
	public static final int styleableCoordinatorAttrIdsIndex4 = 4;
	public static final int styleableActionAttrIdsIndex20 = 20;
	public static final int styleableAttrIdsIndex22 = 22;
	public static final int styleableToolbarAttrIdsIndex6 = 6;
	public static final int styleableCoordinatorAttrIdsIndex5 = 5;
	public static final int styleableActionAttrIdsIndex21 = 21;
	public static final int styleableAttrIdsIndex25 = 25;
	public static final int styleableToolbarAttrIdsIndex7 = 7;
	public static final int styleableAlphaAttrIdsIndex0 = 0;
	public static final int styleableCoordinatorAttrIdsIndex6 = 6;
	public static final int styleableActionAttrIdsIndex22 = 22;
	public static final int styleableAttrIdsIndex26 = 26;
	public static final int styleableToolbarAttrIdsIndex8 = 8;
	public static final int styleableAlphaAttrIdsIndex1 = 1;
	public static final int styleableCoordinatorAttrIdsIndex7 = 7;
	public static final int styleableActionAttrIdsIndex23 = 23;
	public static final int styleableAttrIdsIndex27 = 27;
	public static final int styleableToolbarAttrIdsIndex9 = 9;
	public static final int styleableCoordinatorAttrIdsIndex8 = 8;
	public static final int styleableActionAttrIdsIndex24 = 24;
	public static final int styleableAttrIdsIndex28 = 28;
	public static final int styleableToolbarAttrIdsIndex10 = 10;
	/**
	 * Image indices 0 to 5 cover the six entries of styleableImageAttrIds.
	 */
	public static final int styleableImageAttrIdsIndex0 = 0;
	public static final int styleableCoordinatorAttrIdsIndex9 = 9;
	public static final int styleableActionAttrIdsIndex25 = 25;
	public static final int styleableToolbarAttrIdsIndex11 = 11;
	public static final int styleableImageAttrIdsIndex1 = 1;
	public static final int styleableCoordinatorAttrIdsIndex10 = 10;
	public static final int styleableActionAttrIdsIndex26 = 26;
	public static final int styleableFrameAttrIdsIndex0 = 0;
	public static final int styleableToolbarAttrIdsIndex12 = 12;
	public static final int styleableImageAttrIdsIndex2 = 2;
	public static final int styleableCoordinatorAttrIdsIndex11 = 11;
	public static final int styleableActionAttrIdsIndex27 = 27;
	public static final int styleableToolbarAttrIdsIndex13 = 13;
	public static final int styleableImageAttrIdsIndex3 = 3;
	public static final int styleableCoordinatorAttrIdsIndex12 = 12;
	public static final int styleableActionAttrIdsIndex28 = 28;
	/**
	 * As with the frame array, the single entry of styleableThemeAttrIds is read at index 0.
	 */
	public static final int styleableThemeAttrIdsIndex0 = 0;
	public static final int styleableToolbarAttrIdsIndex14 = 14;
	public static final int styleableImageAttrIdsIndex4 = 4;
	public static final int styleableCoordinatorAttrIdsIndex13 = 13;
	public static final int styleableActionAttrIdsIndex29 = 29;
	/**
	 * Index 17 reads 2130968970 and index 18 reads 2130969044 in styleableToolbarAttrIds.
	 */
	public static final int styleableToolbarAttrIdsIndex17 = 17;
	public static final int styleableImageAttrIdsIndex5 = 5;
	public static final int styleableCoordinatorAttrIdsIndex14 = 14;
	public static final int styleableToolbarAttrIdsIndex18 = 18;
	public static final int styleableCoordinatorAttrIdsIndex15 = 15;
	/**
	 * Collapse constants name positions 0 and 4, which are the first and last of the five entries
	 * in styleableCollapseAttrIds.
	 */
	public static final int styleableCollapseAttrIdsIndex0 = 0;
	/**
	 * Group index 0 reads 2130968631, the same ID that sits at index 0 of styleableAttrIds. Group
	 * constants cover 0 and 2 to 5 of its six entries.
	 */
	public static final int styleableGroupAttrIdsIndex0 = 0;
	/**
	 * Completes the Bottom run, so every position from 0 to 22 has a constant. Inserting an entry
	 * into that array means renumbering each constant after it.
	 */
	public static final int styleableBottomAttrIdsIndex0 = 0;
	public static final int styleableCoordinatorAttrIdsIndex16 = 16;
	/**
	 * Because this is the array's last position, it must change if an entry is added before the
	 * end of styleableCollapseAttrIds.
	 */
	public static final int styleableCollapseAttrIdsIndex4 = 4;

	/**
	 * Holds 29 ascending IDs, read at the positions the styleableAttrIdsIndex constants give. Its
	 * first two values also open styleableGroupAttrIds, but the two arrays differ from the third
	 * entry on.
	 */
	public static final int[] styleableAttrIds =
			{
					2130968631, 2130968638, 2130968639, 2130968784, 
					2130968785, 2130968786, 2130968787, 2130968788, 
					2130968789, 2130968815, 2130968824, 2130968826, 
					2130968847, 2130968910, 2130968916, 2130968922, 
					2130968923, 2130968925, 2130968937, 2130968951, 
					2130969061, 2130969095, 2130969116, 2130969120, 
					2130969121, 2130969191, 2130969194, 2130969267, 
					2130969277
			};

	/**
	 * A one-entry array whose ID, 16842931, also starts styleableGradientAttrIds.
	 */
	public static final int[] styleableFrameAttrIds =
			{
					16842931
			};

	public static final int[] styleableThemeAttrIds =
			{
					16843071
			};

	/**
	 * Has length 0, so any index into it throws ArrayIndexOutOfBoundsException. No index constant
	 * here points at it.
	 */
	public static final int[] styleableEmptyAttrIds =
			{
			};

	/**
	 * The order of these six IDs must stay in step with the styleableGroupAttrIdsIndex constants,
	 * since each constant is a fixed position.
	 */
	public static final int[] styleableGroupAttrIds =
			{
					2130968631, 2130968638, 2130968736, 2130968910, 
					2130969194, 2130969277
			};

	public static final int[] styleableButtonAttrIds =
			{
					2130968866, 2130968938
			};

	/**
	 * Its first entry, 16842994, is also the second entry of styleableSnackbarAttrIds.
	 */
	public static final int[] styleableChipAttrIds =
			{
					16842994, 2130968683, 2130968684, 2130969050, 
					2130969051, 2130969092, 2130969157, 2130969160
			};

	/**
	 * Holds the same six IDs in the same order as styleableSwitchPadAttrIds. The two are separate
	 * array objects, so writing to one leaves the other unchanged.
	 */
	public static final int[] styleableSwitchAttrIds =
			{
					16843036, 16843156, 16843157, 16843158, 
					16843532, 16843533
			};

	/**
	 * 16843161, at index 1 here, is at index 0 in styleableCheckAttrIds and is the only entry of
	 * styleableDividerAttrIds.
	 */
	public static final int[] styleableTextAttrIds =
			{
					16842960, 16843161
			};

	public static final int[] styleableCheckAttrIds =
			{
					16843161, 16843849, 16843850, 16843851
			};

	public static final int[] styleableExtraAttrIds =
			{
					16843033, 2130969170, 2130969265, 2130969266
			};

	/**
	 * Its first ID, 16843074, is also at index 2 of styleableNavAttrIds.
	 */
	public static final int[] styleableTabAttrIds =
			{
					16843074, 2130969262, 2130969263, 2130969264
			};

	/**
	 * 16842804 at index 0 also opens styleableToolbarAttrIds.
	 */
	public static final int[] styleableCardAttrIds =
			{
					16842804, 16843117, 16843118, 16843119, 
					16843120, 16843666, 16843667
			};

	/**
	 * Four of its IDs, 2130968893, 2130968903, 2130969227 and 2130969254, are also the last four
	 * entries of styleableTextInputAttrIds.
	 */
	public static final int[] styleableToolbarAttrIds =
			{
					16842804, 2130968626, 2130968627, 2130968628, 
					2130968629, 2130968630, 2130968832, 2130968833, 
					2130968834, 2130968835, 2130968837, 2130968838, 
					2130968839, 2130968840, 2130968889, 2130968893, 
					2130968903, 2130968970, 2130969044, 2130969227, 
					2130969254
			};

	/**
	 * The largest array, with 131 IDs written four per row, so position n is on row n/4 (counting
	 * from 0) at column n%4. That is how index 86 reaches 2130969106.
	 */
	public static final int[] styleableViewAttrIds =
			{
					16842839, 16842926, 2130968576, 2130968577, 
					2130968578, 2130968579, 2130968580, 2130968581, 
					2130968582, 2130968583, 2130968584, 2130968585, 
					2130968586, 2130968587, 2130968588, 2130968590, 
					2130968591, 2130968592, 2130968593, 2130968594, 
					2130968595, 2130968596, 2130968597, 2130968598, 
					2130968599, 2130968600, 2130968601, 2130968602, 
					2130968603, 2130968604, 2130968605, 2130968606, 
					2130968607, 2130968608, 2130968612, 2130968613, 
					2130968614, 2130968615, 2130968616, 2130968625, 
					2130968660, 2130968676, 2130968677, 2130968678, 
					2130968679, 2130968680, 2130968686, 2130968687, 
					2130968699, 2130968706, 2130968742, 2130968743, 
					2130968744, 2130968745, 2130968746, 2130968747, 
					2130968748, 2130968755, 2130968756, 2130968763, 
					2130968796, 2130968821, 2130968822, 2130968823, 
					2130968827, 2130968829, 2130968842, 2130968843, 
					2130968844, 2130968845, 2130968846, 2130968922, 
					2130968936, 2130969046, 2130969047, 2130969048, 
					2130969049, 2130969052, 2130969053, 2130969054, 
					2130969055, 2130969056, 2130969057, 2130969058, 
					2130969059, 2130969060, 2130969106, 2130969107, 
					2130969108, 2130969115, 2130969117, 2130969125, 
					2130969127, 2130969128, 2130969129, 2130969143, 
					2130969144, 2130969145, 2130969146, 2130969167, 
					2130969168, 2130969199, 2130969238, 2130969240, 
					2130969241, 2130969242, 2130969244, 2130969245, 
					2130969246, 2130969247, 2130969250, 2130969251, 
					2130969279, 2130969280, 2130969281, 2130969282, 
					2130969292, 2130969294, 2130969295, 2130969296, 
					2130969297, 2130969298, 2130969299, 2130969300, 
					2130969301, 2130969302, 2130969303
			};

	public static final int[] styleableIndicatorAttrIds =
			{
					2130968618
			};

	/**
	 * Has five IDs and no index constant here. Its first ID, 16843173, also opens
	 * styleableSwitchCompatAttrIds.
	 */
	public static final int[] styleableProgressAttrIds =
			{
					16843173, 16843551, 16844359, 2130968619, 
					2130968968
			};

	public static final int[] styleableSliderAttrIds =
			{
					16843015, 2130968681, 2130968688, 2130968689
			};

	public static final int[] styleableMenuAttrIds =
			{
					2130968623, 2130968624, 2130968645, 2130968741, 
					2130968836, 2130968906, 2130969166, 2130969258
			};

	/**
	 * Holds seven consecutive values, 2130968895 through 2130968901, with no gaps.
	 */
	public static final int[] styleableRatingAttrIds =
			{
					2130968895, 2130968896, 2130968897, 2130968898, 
					2130968899, 2130968900, 2130968901
			};

	/**
	 * 2130968903 here is shared with styleableToolbarAttrIds and styleableTextInputAttrIds.
	 */
	public static final int[] styleableScrollAttrIds =
			{
					16844082, 16844083, 16844095, 16844143, 
					16844144, 2130968892, 2130968902, 2130968903, 
					2130968904, 2130969288
			};

	/**
	 * Dropping its middle entry gives exactly styleableSearchAttrIds.
	 */
	public static final int[] styleableLayoutAttrIds =
			{
					16842755, 16842960, 16842961
			};

	public static final int[] styleableSearchAttrIds =
			{
					16842755, 16842961
			};

	/**
	 * Holds twelve IDs, all below 2130968576, with no index constant here.
	 */
	public static final int[] styleableDrawerAttrIds =
			{
					16843165, 16843166, 16843169, 16843170, 
					16843171, 16843172, 16843265, 16843275, 
					16844048, 16844049, 16844050, 16844051
			};

	public static final int[] styleableSwitchCompatAttrIds =
			{
					16843173, 16844052
			};

	/**
	 * Nine IDs indexed 0 to 8 by the List constants. Index 5 reads 2130968826, which is also index
	 * 11 of styleableAttrIds.
	 */
	public static final int[] styleableListAttrIds =
			{
					16842927, 16842948, 16843046, 16843047, 
					16843048, 2130968826, 2130968828, 2130969087, 
					2130969154
			};

	public static final int[] styleableGradientAttrIds =
			{
					16842931, 16842996, 16842997, 16843137
			};

	public static final int[] styleableAlphaAttrIds =
			{
					16843436, 16843437
			};

	/**
	 * Its first three IDs, 16842766, 16842960 and 16843156, also appear in styleableBottomAttrIds
	 * at positions 1, 2 and 4.
	 */
	public static final int[] styleableImageAttrIds =
			{
					16842766, 16842960, 16843156, 16843230, 
					16843231, 16843232
			};

	/**
	 * Every position from 0 to 22 has an index constant, so inserting or removing an entry means
	 * renumbering every Bottom constant after it.
	 */
	public static final int[] styleableBottomAttrIds =
			{
					16842754, 16842766, 16842960, 16843014, 
					16843156, 16843230, 16843231, 16843233, 
					16843234, 16843235, 16843236, 16843237, 
					16843375, 2130968589, 2130968609, 2130968611, 
					2130968620, 2130968783, 2130968931, 2130968932, 
					2130969099, 2130969153, 2130969283
			};

	/**
	 * 16842926 at index 0 is also index 1 of styleableViewAttrIds.
	 */
	public static final int[] styleableSpanAttrIds =
			{
					16842926, 16843052, 16843053, 16843054, 
					16843055, 16843056, 16843057, 2130969118, 
					2130969189
			};

	/**
	 * 16843126 at index 0 is also index 1 of styleableFabAttrIds.
	 */
	public static final int[] styleableFontAttrIds =
			{
					16843126, 16843465, 2130969101
			};

	public static final int[] styleableStackAttrIds =
			{
					2130969177
			};

	public static final int[] styleableSpacerAttrIds =
			{
					2130969102, 2130969105
			};

	/**
	 * Index 16, the last Coordinator constant, reads 2130969293.
	 */
	public static final int[] styleableCoordinatorAttrIds =
			{
					16842970, 16843039, 16843296, 16843364, 
					2130968729, 2130968779, 2130968820, 2130968907, 
					2130968933, 2130968971, 2130969122, 2130969123, 
					2130969141, 2130969142, 2130969190, 2130969195, 
					2130969293
			};

	/**
	 * 2130969116 at index 4 also sits at index 17 of styleableActionAttrIds and index 22 of
	 * styleableAttrIds.
	 */
	public static final int[] styleableFabAttrIds =
			{
					16842930, 16843126, 16843131, 16843362, 
					2130969116
			};

	/**
	 * Same contents as styleableSwitchAttrIds, but kept as its own array object.
	 */
	public static final int[] styleableSwitchPadAttrIds =
			{
					16843036, 16843156, 16843157, 16843158, 
					16843532, 16843533
			};

	public static final int[] styleableDividerAttrIds =
			{
					16843161
			};

	public static final int[] styleableNavAttrIds =
			{
					16843044, 16843045, 16843074, 2130969156, 
					2130969169, 2130969197, 2130969198, 2130969200, 
					2130969259, 2130969260, 2130969261, 2130969285, 
					2130969286, 2130969287
			};

	/**
	 * 12 of its 16 IDs are below 2130968576.
	 */
	public static final int[] styleableTextInputAttrIds =
			{
					16842901, 16842902, 16842903, 16842904, 
					16842906, 16842907, 16843105, 16843106, 
					16843107, 16843108, 16843692, 16844165, 
					2130968893, 2130968903, 2130969227, 2130969254
			};

	/**
	 * Indices 5 to 10 read 2130968784 to 2130968789, the same six values that sit at indices 3 to
	 * 8 of styleableAttrIds.
	 */
	public static final int[] styleableActionAttrIds =
			{
					16842927, 16843072, 2130968682, 2130968737, 
					2130968738, 2130968784, 2130968785, 2130968786, 
					2130968787, 2130968788, 2130968789, 2130969061, 
					2130969062, 2130969084, 2130969088, 2130969093, 
					2130969094, 2130969116, 2130969191, 2130969192, 
					2130969193, 2130969267, 2130969269, 2130969270, 
					2130969271, 2130969272, 2130969273, 2130969274, 
					2130969275, 2130969276
			};

	/**
	 * 16842970 at index 1 is also index 0 of styleableCoordinatorAttrIds.
	 */
	public static final int[] styleableCollapseAttrIds =
			{
					16842752, 16842970, 2130969103, 2130969104, 
					2130969256
			};

	/**
	 * Three IDs, each with a Badge index constant.
	 */
	public static final int[] styleableBadgeAttrIds =
			{
					16842964, 2130968640, 2130968641
			};

	/**
	 * 16842960 is shared with styleableTextAttrIds, and 16842994 is shared with
	 * styleableChipAttrIds.
	 */
	public static final int[] styleableSnackbarAttrIds =
			{
					16842960, 16842994, 16842995
			};

}
