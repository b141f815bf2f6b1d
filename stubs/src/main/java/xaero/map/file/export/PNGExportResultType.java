package xaero.map.file.export;

/** Stand-in for Xaero's World Map's export outcomes. */
public enum PNGExportResultType {
    SUCCESS, EMPTY
}
