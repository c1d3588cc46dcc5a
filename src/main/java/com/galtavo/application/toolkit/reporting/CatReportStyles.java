package com.galtavo.application.toolkit.reporting;

import java.util.EnumMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * The workbook-wide cell-style catalogue used by the report framework - cells point at prebuilt
 * styles so formatting is set once per style, not per cell.
 *
 * <p>All data cells carry a thin black border and, if the {@link ReportTint} has a color, its
 * solid fill - i.e. one style per (type, tint) combination. Column headers are bold white
 * centered text on a royal blue background.
 */
public class CatReportStyles {

	/** The font name of every catalogue font. */
	public static final String FONT_NAME = "Calibri";
	public static final short FONT_SIZE = 11;
	public static final short TITLE_FONT_SIZE = 14;

	/** The fill drawn behind column headers. */
	public static final IndexedColors HEADER_FILL = IndexedColors.ROYAL_BLUE;
	/** The font color drawn on column headers. */
	public static final IndexedColors HEADER_FONT_COLOR = IndexedColors.WHITE;
	/** The border color of catalogue cell borders. */
	public static final IndexedColors BORDER_COLOR = IndexedColors.BLACK;

	private final Workbook workbook;

	/** Data cell styles keyed by tint, then cell type. */
	private final Map<ReportTint, Map<ReportCellType, CellStyle>> dataStyles
		= new EnumMap<>(ReportTint.class);
	private final Map<ReportTint, CellStyle> infoValueStyles
		= new EnumMap<>(ReportTint.class);
	private final Map<ReportTint, CellStyle> bandStyles
		= new EnumMap<>(ReportTint.class);

	private Font normalFont;
	private Font boldFont;

	private CellStyle titleStyle;
	private CellStyle infoLabelStyle;
	private CellStyle tableLabelStyle;
	private CellStyle infoDateTimeStyle;
	private CellStyle columnHeaderStyle;
	private CellStyle sectionTitleStyle;

	public CatReportStyles(Workbook workbook) {
		this.workbook = workbook;
	}

	/** The (cached) data style for a cell type painted in a tint. */
	public CellStyle getDataStyle(ReportCellType type, ReportTint tint) {
		Map<ReportCellType, CellStyle> byType
			= dataStyles.computeIfAbsent(tint, t -> new EnumMap<>(ReportCellType.class));
		// Styles are created once per (tint, type) pair and then reused, which keeps the
		// workbook's style count bounded by the two enums.
		return byType.computeIfAbsent(type, t -> {
			CellStyle style = workbook.createCellStyle();
			// A bold tint switches the whole cell to the shared bold font rather than creating a
			// new font.
			style.setFont(tint.isBold() ? getBoldFont() : getNormalFont());
			// TEXT and WRAP_TEXT share the "@" format, so only the wrap flag below tells them
			// apart.
			style.setDataFormat(workbook.createDataFormat().getFormat(type.getDataFormat()));
			style.setVerticalAlignment(VerticalAlignment.TOP);
			// only wrap-text cells wrap
			style.setWrapText(type == ReportCellType.WRAP_TEXT);
			applyThinBorder(style);
			applyFill(style, tint);
			return style;
		});
	}

	/** The style of the report title cell. */
	public CellStyle getTitleStyle() {
		// Lazily built on first use; the title font is separate from the shared fonts because it
		// is 14 points.
		if (titleStyle == null) {
			Font font = workbook.createFont();
			font.setFontName(FONT_NAME);
			font.setFontHeightInPoints(TITLE_FONT_SIZE);
			font.setBold(true);
			titleStyle = workbook.createCellStyle();
			titleStyle.setFont(font);
		}
		return titleStyle;
	}

	/** The style of an information-panel label cell. */
	public CellStyle getInfoLabelStyle() {
		if (infoLabelStyle == null) {
			infoLabelStyle = workbook.createCellStyle();
			infoLabelStyle.setFont(getBoldFont());
		}
		return infoLabelStyle;
	}

	/**
	 * The style of a table header label: bold, shaded, centered, wrapped, thin borders like the
	 * table cells.
	 */
	public CellStyle getTableLabelStyle() {
		if (tableLabelStyle == null) {
			tableLabelStyle = workbook.createCellStyle();
			tableLabelStyle.setFont(getBoldFont());
			tableLabelStyle.setAlignment(HorizontalAlignment.CENTER);
			tableLabelStyle.setVerticalAlignment(VerticalAlignment.CENTER);
			tableLabelStyle.setWrapText(true);
			applyThinBorder(tableLabelStyle);
			applyFill(tableLabelStyle, ReportTint.SHADE);
		}
		return tableLabelStyle;
	}

	/**
	 * The (cached) style of an information-panel value: plain for {@link ReportTint#NONE},
	 * otherwise a thin-bordered cell filled in the tint.
	 */
	public CellStyle getInfoValueStyle(ReportTint tint) {
		// A NONE tint gives a plain style with no border or fill, so untinted info values look
		// like ordinary cells.
		return infoValueStyles.computeIfAbsent(tint, t -> {
			CellStyle style = workbook.createCellStyle();
			style.setFont(getNormalFont());
			if (t != ReportTint.NONE) {
				applyThinBorder(style);
				applyFill(style, t);
			}
			return style;
		});
	}

	/**
	 * The timestamp style of an information-panel value cell - uses the
	 * yyyy-mm-dd hh:mm:ss format while staying left-aligned like the other values.
	 */
	public CellStyle getInfoDateTimeStyle() {
		if (infoDateTimeStyle == null) {
			infoDateTimeStyle = workbook.createCellStyle();
			infoDateTimeStyle.setFont(getNormalFont());
			infoDateTimeStyle.setAlignment(HorizontalAlignment.LEFT);
			// The left alignment overrides the default right alignment Excel gives to numeric date
			// values.
			infoDateTimeStyle.setDataFormat(workbook.createDataFormat()
				.getFormat(ReportCellType.DATETIME.getDataFormat()));
		}
		return infoDateTimeStyle;
	}

	/** The style of a column-header cell. */
	public CellStyle getColumnHeaderStyle() {
		if (columnHeaderStyle == null) {
			// The header font is its own instance because it carries the white color; changing the
			// shared bold font would recolor every bold cell.
			Font font = workbook.createFont();
			font.setFontName(FONT_NAME);
			font.setFontHeightInPoints(FONT_SIZE);
			font.setBold(true);
			font.setColor(HEADER_FONT_COLOR.getIndex());
			columnHeaderStyle = workbook.createCellStyle();
			columnHeaderStyle.setFont(font);
			columnHeaderStyle.setFillForegroundColor(HEADER_FILL.getIndex());
			columnHeaderStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			columnHeaderStyle.setAlignment(HorizontalAlignment.CENTER);
			columnHeaderStyle.setVerticalAlignment(VerticalAlignment.CENTER);
			columnHeaderStyle.setWrapText(true);
			applyThinBorder(columnHeaderStyle);
		}
		return columnHeaderStyle;
	}

	/**
	 * The style of a section title - bold on the {@link ReportTint#RIGHT} fill, vertically
	 * centered, thin borders.
	 */
	public CellStyle getSectionTitleStyle() {
		if (sectionTitleStyle == null) {
			sectionTitleStyle = workbook.createCellStyle();
			sectionTitleStyle.setFont(getBoldFont());
			sectionTitleStyle.setVerticalAlignment(VerticalAlignment.CENTER);
			applyThinBorder(sectionTitleStyle);
			// Section titles reuse the RIGHT tint's fill; a RIGHT tint without a color leaves them
			// unfilled.
			applyFill(sectionTitleStyle, ReportTint.RIGHT);
		}
		return sectionTitleStyle;
	}

	/**
	 * The (cached) style of a band cell, painted in the given tint with bold, centered text and a
	 * thin border.
	 */
	public CellStyle getBandStyle(ReportTint tint) {
		return bandStyles.computeIfAbsent(tint, t -> {
			CellStyle style = workbook.createCellStyle();
			style.setFont(getBoldFont());
			style.setAlignment(HorizontalAlignment.CENTER);
			applyThinBorder(style);
			applyFill(style, t);
			return style;
		});
	}

	/** The (single instance) plain font. */
	public Font getNormalFont() {
		// One font instance is shared by all plain styles, so the workbook holds only one plain
		// font record.
		if (normalFont == null) {
			normalFont = workbook.createFont();
			normalFont.setFontName(FONT_NAME);
			normalFont.setFontHeightInPoints(FONT_SIZE);
		}
		return normalFont;
	}

	/** The (single instance) bold font. */
	public Font getBoldFont() {
		if (boldFont == null) {
			boldFont = workbook.createFont();
			boldFont.setFontName(FONT_NAME);
			boldFont.setFontHeightInPoints(FONT_SIZE);
			boldFont.setBold(true);
		}
		return boldFont;
	}

	/** Applies a thin black border to a style. */
	public static void applyThinBorder(CellStyle style) {
		style.setBorderTop(BorderStyle.THIN);
		style.setBorderBottom(BorderStyle.THIN);
		style.setBorderLeft(BorderStyle.THIN);
		style.setBorderRight(BorderStyle.THIN);
		style.setTopBorderColor(BORDER_COLOR.getIndex());
		style.setBottomBorderColor(BORDER_COLOR.getIndex());
		style.setLeftBorderColor(BORDER_COLOR.getIndex());
		style.setRightBorderColor(BORDER_COLOR.getIndex());
	}

	private static void applyFill(CellStyle style, ReportTint tint) {
		// A tint without a color leaves the style unfilled, so it shows the default background.
		if (tint.getColor() != null) {
			style.setFillForegroundColor(tint.getColor().getIndex());
			style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		}
	}
}
