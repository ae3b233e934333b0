/*
 * Declares four public static final int arrays of fixed values, grouped as themeAttrs, chipAttrs,
 * singleAttr and viewAttrs. The final class has no methods, so it only holds these constants.
 */
package app.attrs;

public final class ThemeAttrs {
  public static final int[] themeAttrs = new int[] {
      16842948, 16842987, 16842993, 2130968920, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969303, 2130969631, 2130969703, 2130969718
  };
  public static final int[] chipAttrs = new int[] {
      2130969760, 2130969761, 2130969762, 2130969763, 2130969764, 2130969765, 2130969766, 2130969767
  };
  public static final int[] singleAttr = new int[] {
      2130969895
  };
  public static final int[] viewAttrs = new int[] {
      16842752, 16842970, 2130968748, 2130969039, 2130969040, 2130969041, 2130969546, 2130969549, 2130969875
  };
}
