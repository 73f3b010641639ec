/*
 * Holds only constants, with no methods and nothing computed at run time: scalar ints from 0 to
 * 124, and int arrays of much larger values. Every array lists its values in strictly ascending
 * order. No scalar exceeds 124, the last position of the longest array, attrsArrayU0. Each scalar
 * is a constant expression, so Java copies its value into the class files of the code that reads
 * it, and a changed number reaches that code only after it is recompiled. The arrays are single
 * shared objects whose entries any reader could overwrite, so callers must treat them as
 * read-only.
 */
package d.a;

/** Styleable attribute arrays and the indices into them. */
public final class AttrIds {

  /**
   * Values repeat freely across constants: attrA, attrH, attrP, attrU, attrZ and attrU0 all hold
   * 3, and nothing in this class ties a constant to one array or checks for clashes.
   */
  public static final int attrA = 3;

  /**
   * attrA0 through attrI0 climb from 116 to 124 in steps of one. Only attrsArrayU0, with 125
   * entries, is long enough for numbers this high to name a position in it. 124 is its final
   * position, so any larger value would read past its end.
   */
  public static final int attrA0 = 116;

  /**
   * attrA1 through attrK1 form an unbroken run from 12 to 22, one apart in letter order, so attrF1
   * is 12 plus 5 steps, 17.
   */
  public static final int attrA1 = 12;

  /**
   * attrA2 through attrI2 run from 5 to 13 in the same way, e.g. attrE2 is 5 plus 4, 9. This makes
   * attrH2 equal to attrA1, both 12.
   */
  public static final int attrA2 = 5;

  public static final int attrB = 4;

  public static final int attrB0 = 117;

  public static final int attrB1 = 13;

  public static final int attrB2 = 6;

  public static final int attrB3 = 0;

  public static final int attrC = 5;

  public static final int attrC0 = 118;

  public static final int attrC1 = 14;

  public static final int attrC2 = 7;

  public static final int attrC3 = 4;

  public static final int attrD0 = 119;

  public static final int attrD1 = 15;

  public static final int attrD2 = 8;

  /**
   * attrE through attrL count 0 to 7 without a gap, while attrA to attrC sit at 3, 4 and 5 and so
   * overlap attrH, attrI and attrJ.
   */
  public static final int attrE = 0;

  public static final int attrE0 = 120;

  public static final int attrE1 = 16;

  public static final int attrE2 = 9;

  public static final int attrE3 = 0;

  public static final int attrF = 1;

  public static final int attrF0 = 121;

  public static final int attrF1 = 17;

  public static final int attrF2 = 10;

  public static final int attrF3 = 1;

  public static final int attrG = 2;

  public static final int attrG0 = 122;

  public static final int attrG1 = 18;

  public static final int attrG2 = 11;

  public static final int attrG3 = 2;

  public static final int attrH = 3;

  public static final int attrH0 = 123;

  public static final int attrH1 = 19;

  public static final int attrH2 = 12;

  public static final int attrI = 4;

  public static final int attrI0 = 124;

  public static final int attrI1 = 20;

  public static final int attrI2 = 13;

  public static final int attrI3 = 0;

  public static final int attrJ = 5;

  public static final int attrJ1 = 21;

  public static final int attrJ3 = 1;

  public static final int attrK = 6;

  /**
   * attrK0 and attrM0 are both 0 and attrN0 to attrP0 go 1 to 3. After that, attrR0 restarts at 0
   * and climbs one apart to 8 at attrZ0.
   */
  public static final int attrK0 = 0;

  public static final int attrK1 = 22;

  /**
   * attrK2 to attrP2 restart at 0 and count up to 5, so attrN2 is 3 and attrP2 is 5, the same
   * number attrA2 already holds.
   */
  public static final int attrK2 = 0;

  public static final int attrK3 = 2;

  public static final int attrL = 7;

  public static final int attrL2 = 1;

  public static final int attrM0 = 0;

  public static final int attrM1 = 1;

  public static final int attrM2 = 2;

  public static final int attrN = 1;

  public static final int attrN0 = 1;

  public static final int attrN1 = 5;

  public static final int attrN2 = 3;

  public static final int attrO = 2;

  public static final int attrO0 = 2;

  public static final int attrO1 = 7;

  public static final int attrO2 = 4;

  public static final int attrP = 3;

  public static final int attrP0 = 3;

  public static final int attrP1 = 8;

  public static final int attrP2 = 5;

  /**
   * attrQ2 skips from the 5 of attrP2 to 10, and attrR2 through attrV2 then continue one apart up
   * to 15.
   */
  public static final int attrQ2 = 10;

  /**
   * attrR through attrU count 0 to 3, and attrW through attrZ count 0 to 3 again, so each pair
   * shares a value, such as attrS and attrX at 1.
   */
  public static final int attrR = 0;

  public static final int attrR0 = 0;

  public static final int attrR1 = 0;

  public static final int attrR2 = 11;

  public static final int attrS = 1;

  public static final int attrS0 = 1;

  public static final int attrS1 = 2;

  public static final int attrS2 = 12;

  public static final int attrT = 2;

  public static final int attrT0 = 2;

  public static final int attrT2 = 13;

  public static final int attrU = 3;

  public static final int attrU0 = 3;

  public static final int attrU1 = 0;

  public static final int attrU2 = 14;

  public static final int attrV0 = 4;

  public static final int attrV1 = 1;

  public static final int attrV2 = 15;

  public static final int attrW = 0;

  public static final int attrW0 = 5;

  public static final int attrX = 1;

  public static final int attrX0 = 6;

  public static final int attrX1 = 0;

  public static final int attrX2 = 0;

  public static final int attrY = 2;

  public static final int attrY0 = 7;

  public static final int attrY1 = 1;

  public static final int attrY2 = 2;

  public static final int attrZ = 3;

  public static final int attrZ0 = 8;

  public static final int attrZ1 = 2;

  public static final int attrZ2 = 3;

  /**
   * attrLowerA0 to attrLowerC0 go 4 to 6. Then attrLowerE0 restarts at 1 and the run climbs one
   * apart to 14 at attrLowerR0.
   */
  public static final int attrLowerA0 = 4;

  public static final int attrLowerA2 = 3;

  /**
   * attrLowerA3 through attrLowerZ3 run from 4 to 29 with no gap, 26 values. Read as a position,
   * 29 needs an array of at least 30 entries, which attrsArrayW2 and attrsArrayU0 have but
   * attrsArrayFirst, with 29, does not.
   */
  public static final int attrLowerA3 = 4;

  public static final int attrLowerB = 0;

  public static final int attrLowerB0 = 5;

  public static final int attrLowerB1 = 0;

  public static final int attrLowerB2 = 4;

  public static final int attrLowerB3 = 5;

  public static final int attrLowerC = 1;

  public static final int attrLowerC0 = 6;

  public static final int attrLowerC1 = 3;

  public static final int attrLowerC2 = 5;

  public static final int attrLowerC3 = 6;

  public static final int attrLowerD = 2;

  public static final int attrLowerD2 = 6;

  public static final int attrLowerD3 = 7;

  public static final int attrLowerE = 3;

  public static final int attrLowerE0 = 1;

  public static final int attrLowerE1 = 0;

  public static final int attrLowerE2 = 7;

  public static final int attrLowerE3 = 8;

  /**
   * After attrLowerB to attrLowerE count 0 to 3, attrLowerF opens a rising series with gaps
   * through attrLowerS: 7, 9, 10, 12, 13, 14, 15, 17, 20, 22, 25, 26, 27, 28.
   */
  public static final int attrLowerF = 7;

  public static final int attrLowerF0 = 2;

  public static final int attrLowerF1 = 1;

  public static final int attrLowerF2 = 8;

  public static final int attrLowerF3 = 9;

  public static final int attrLowerG = 9;

  public static final int attrLowerG0 = 3;

  public static final int attrLowerG2 = 9;

  public static final int attrLowerG3 = 10;

  public static final int attrLowerH = 10;

  public static final int attrLowerH0 = 4;

  public static final int attrLowerH1 = 0;

  public static final int attrLowerH2 = 10;

  public static final int attrLowerH3 = 11;

  public static final int attrLowerI = 12;

  public static final int attrLowerI0 = 5;

  public static final int attrLowerI1 = 1;

  public static final int attrLowerI2 = 11;

  public static final int attrLowerI3 = 12;

  public static final int attrLowerJ = 13;

  public static final int attrLowerJ0 = 6;

  public static final int attrLowerJ1 = 2;

  public static final int attrLowerJ2 = 12;

  public static final int attrLowerJ3 = 13;

  public static final int attrLowerK = 14;

  public static final int attrLowerK0 = 7;

  public static final int attrLowerK1 = 3;

  public static final int attrLowerK2 = 13;

  public static final int attrLowerK3 = 14;

  public static final int attrLowerL = 15;

  public static final int attrLowerL0 = 8;

  public static final int attrLowerL1 = 4;

  public static final int attrLowerL2 = 14;

  public static final int attrLowerL3 = 15;

  public static final int attrLowerM = 17;

  public static final int attrLowerM0 = 9;

  public static final int attrLowerM1 = 5;

  public static final int attrLowerM2 = 15;

  public static final int attrLowerM3 = 16;

  public static final int attrLowerN = 20;

  public static final int attrLowerN0 = 10;

  public static final int attrLowerN2 = 16;

  public static final int attrLowerN3 = 17;

  public static final int attrLowerO = 22;

  public static final int attrLowerO0 = 11;

  /**
   * attrLowerO1 restarts at 0 and counts one apart to 11 at attrLowerZ1, the longest unbroken run
   * among the lower-case 1 constants.
   */
  public static final int attrLowerO1 = 0;

  public static final int attrLowerO3 = 18;

  public static final int attrLowerP = 25;

  public static final int attrLowerP0 = 12;

  public static final int attrLowerP1 = 1;

  public static final int attrLowerP2 = 0;

  public static final int attrLowerP3 = 19;

  public static final int attrLowerQ = 26;

  public static final int attrLowerQ0 = 13;

  public static final int attrLowerQ1 = 2;

  public static final int attrLowerQ2 = 1;

  public static final int attrLowerQ3 = 20;

  public static final int attrLowerR = 27;

  public static final int attrLowerR0 = 14;

  public static final int attrLowerR1 = 3;

  public static final int attrLowerR2 = 2;

  public static final int attrLowerR3 = 21;

  public static final int attrLowerS = 28;

  /**
   * attrLowerS0 jumps from the 14 of attrLowerR0 to 17, so no lower-case 0 constant takes 15 or 16
   * before attrLowerT0 takes 18.
   */
  public static final int attrLowerS0 = 17;

  public static final int attrLowerS1 = 4;

  public static final int attrLowerS2 = 3;

  public static final int attrLowerS3 = 22;

  public static final int attrLowerT0 = 18;

  public static final int attrLowerT1 = 5;

  public static final int attrLowerT2 = 4;

  public static final int attrLowerT3 = 23;

  public static final int attrLowerU = 0;

  public static final int attrLowerU1 = 6;

  public static final int attrLowerU3 = 24;

  public static final int attrLowerV0 = 0;

  public static final int attrLowerV1 = 7;

  public static final int attrLowerV2 = 0;

  public static final int attrLowerV3 = 25;

  public static final int attrLowerW = 0;

  public static final int attrLowerW0 = 1;

  public static final int attrLowerW1 = 8;

  public static final int attrLowerW2 = 1;

  public static final int attrLowerW3 = 26;

  /**
   * attrLowerX0 leaps to 84, and attrLowerY0 and attrLowerZ0 sit at 114 and 115, just below the
   * 116 of attrA0. Of the arrays here, only attrsArrayU0 has enough entries to hold these as
   * positions.
   */
  public static final int attrLowerX0 = 84;

  public static final int attrLowerX1 = 9;

  public static final int attrLowerX2 = 2;

  public static final int attrLowerX3 = 27;

  public static final int attrLowerY = 0;

  public static final int attrLowerY0 = 114;

  public static final int attrLowerY1 = 10;

  public static final int attrLowerY2 = 3;

  public static final int attrLowerY3 = 28;

  public static final int attrLowerZ = 2;

  public static final int attrLowerZ0 = 115;

  public static final int attrLowerZ1 = 11;

  public static final int attrLowerZ2 = 4;

  public static final int attrLowerZ3 = 29;

  /**
   * Twenty-nine values, so valid positions are 0 to 28. The same value can sit at different
   * positions in different arrays: 2130968975 is entry 13 here but entry 3 in attrsArrayX, so a
   * position only means something against the array it was counted in.
   */
  public static final int[] attrsArrayFirst = {
      2130968638, 2130968645, 2130968646, 2130968793, 2130968794,
      2130968795, 2130968796, 2130968797, 2130968798, 2130968836,
      2130968860, 2130968861, 2130968887, 2130968975, 2130968982,
      2130968988, 2130968989, 2130968992, 2130969006, 2130969026,
      2130969136, 2130969202, 2130969249, 2130969266, 2130969267,
      2130969351, 2130969354, 2130969451, 2130969461
  };

  /**
   * A single entry, so 0 is its only valid position. Its value also opens attrsArrayA1.
   */
  public static final int[] attrsArrayT = {
      16842931
  };

  public static final int[] attrsArrayV = {
      16843071
  };

  public static final int[] attrsArrayX = {
      2130968638, 2130968645, 2130968754, 2130968975,
      2130969354, 2130969461
  };

  public static final int[] attrsArrayD = {
      16842994, 2130968692, 2130968693, 2130969125, 2130969126,
      2130969198, 2130969314, 2130969316
  };

  public static final int[] attrsArrayM = {
      16843033, 2130969330, 2130969449, 2130969450
  };

  public static final int[] attrsArrayQ = {
      16843074, 2130969445, 2130969446, 2130969447
  };

  /**
   * Every entry here is below 17000000, the lower of the two ranges these arrays draw on; the
   * other range starts above 2130000000. In mixed arrays such as attrsArrayD, the lower values
   * always come first, as ascending order requires.
   */
  public static final int[] attrsArrayV2 = {
      16842804, 16843117, 16843118, 16843119, 16843120,
      16843666, 16843667
  };

  public static final int[] attrsArrayD0 = {
      16842804, 2130968632, 2130968633, 2130968634,
      2130968635, 2130968636, 2130968869, 2130968870,
      2130968871, 2130968872, 2130968874, 2130968875,
      2130968876, 2130968877, 2130968934, 2130968956,
      2130968964, 2130969049, 2130969118, 2130969401,
      2130969429
  };

  /**
   * At 125 entries, positions 0 to 124, this is by far the longest array. It is the only one the
   * highest scalar constants, attrA0 to attrI0 at 116 to 124, fit.
   */
  public static final int[] attrsArrayU0 = {
      16842839, 16842926, 2130968576, 2130968577, 2130968578,
      2130968579, 2130968580, 2130968581, 2130968582, 2130968583,
      2130968584, 2130968585, 2130968586, 2130968587, 2130968588,
      2130968590, 2130968591, 2130968592, 2130968593, 2130968594,
      2130968595, 2130968596, 2130968597, 2130968598, 2130968599,
      2130968600, 2130968601, 2130968602, 2130968603, 2130968604,
      2130968605, 2130968606, 2130968610, 2130968612, 2130968613,
      2130968614, 2130968615, 2130968631, 2130968668, 2130968685,
      2130968686, 2130968687, 2130968688, 2130968689, 2130968695,
      2130968696, 2130968709, 2130968718, 2130968762, 2130968763,
      2130968764, 2130968765, 2130968766, 2130968767, 2130968768,
      2130968775, 2130968776, 2130968783, 2130968808, 2130968851,
      2130968856, 2130968857, 2130968862, 2130968864, 2130968879,
      2130968880, 2130968883, 2130968884, 2130968886, 2130968988,
      2130969004, 2130969121, 2130969122, 2130969123, 2130969124,
      2130969127, 2130969128, 2130969129, 2130969130, 2130969131,
      2130969132, 2130969133, 2130969134, 2130969135, 2130969226,
      2130969227, 2130969228, 2130969248, 2130969250, 2130969270,
      2130969272, 2130969273, 2130969274, 2130969291, 2130969294,
      2130969296, 2130969297, 2130969327, 2130969328, 2130969366,
      2130969412, 2130969414, 2130969415, 2130969416, 2130969418,
      2130969419, 2130969420, 2130969421, 2130969424, 2130969425,
      2130969463, 2130969464, 2130969465, 2130969466, 2130969496,
      2130969506, 2130969507, 2130969508, 2130969509, 2130969510,
      2130969511, 2130969512, 2130969513, 2130969514, 2130969515
  };

  public static final int[] attrsArrayJ0 = {
      2130968619
  };

  public static final int[] attrsArrayL0 = {
      16843015, 2130968690, 2130968697, 2130968698
  };

  public static final int[] attrsArrayQ0 = {
      16842927, 16842948, 16843046, 16843047, 16843048,
      2130968861, 2130968863, 2130969175, 2130969309
  };

  public static final int[] attrsArrayA1 = {
      16842931, 16842996, 16842997, 16843137
  };

  public static final int[] attrsArrayD1 = {
      16843436, 16843437
  };

  public static final int[] attrsArrayG1 = {
      16842766, 16842960, 16843156, 16843230, 16843231, 16843232
  };

  /**
   * Twenty-three values, positions 0 to 22: thirteen from the lower range, then ten from the
   * upper.
   */
  public static final int[] attrsArrayN1 = {
      16842754, 16842766, 16842960, 16843014, 16843156,
      16843230, 16843231, 16843233, 16843234, 16843235,
      16843236, 16843237, 16843375, 2130968589, 2130968607,
      2130968609, 2130968621, 2130968792, 2130968999,
      2130969000, 2130969208, 2130969307, 2130969468
  };

  public static final int[] attrsArrayL1 = {
      16842926, 16843052, 16843053, 16843054, 16843055,
      16843056, 16843057, 2130969264, 2130969349
  };

  public static final int[] attrsArrayQ1 = {
      16843126, 16843465, 2130969217
  };

  public static final int[] attrsArrayT1 = {
      2130969219, 2130969225
  };

  public static final int[] attrsArrayW1 = {
      16842970, 16843039, 16843296, 16843364, 2130968747,
      2130968784, 2130968844, 2130968971, 2130969001,
      2130969050, 2130969268, 2130969269, 2130969289,
      2130969290, 2130969350, 2130969358, 2130969498
  };

  public static final int[] attrsArrayO2 = {
      16842930, 16843126, 16843131, 16843362, 2130969249
  };

  public static final int[] attrsArrayU2 = {
      16843044, 16843045, 16843074, 2130969313, 2130969329,
      2130969362, 2130969363, 2130969367, 2130969439,
      2130969440, 2130969441, 2130969472, 2130969479,
      2130969480
  };

  public static final int[] attrsArrayJ2 = {
      16842901, 16842902, 16842903, 16842904, 16842906,
      16842907, 16843105, 16843106, 16843107, 16843108,
      16843692, 16844165, 2130968956, 2130968964, 2130969401,
      2130969429
  };

  /**
   * Thirty values, positions 0 to 29. It repeats six consecutive values from attrsArrayFirst,
   * 2130968793 to 2130968798, but at positions 5 to 10 instead of 3 to 8 there.
   */
  public static final int[] attrsArrayW2 = {
      16842927, 16843072, 2130968691, 2130968755, 2130968756,
      2130968793, 2130968794, 2130968795, 2130968796, 2130968797,
      2130968798, 2130969136, 2130969137, 2130969168, 2130969176,
      2130969199, 2130969200, 2130969249, 2130969351, 2130969352,
      2130969353, 2130969451, 2130969453, 2130969454, 2130969455,
      2130969456, 2130969457, 2130969458, 2130969459, 2130969460
  };

  public static final int[] attrsArrayA3 = {
      16842752, 16842970, 2130969221, 2130969224, 2130969431
  };

  public static final int[] attrsArrayD3 = {
      16842964, 2130968647, 2130968648
  };

  /**
   * Three values, all from the lower range, and like every array above it is strictly ascending
   * with no repeats inside the array.
   */
  public static final int[] attrsArrayH3 = {
      16842960, 16842994, 16842995
  };
}
