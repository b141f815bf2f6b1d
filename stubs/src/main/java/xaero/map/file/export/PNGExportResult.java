package xaero.map.file.export;

/** Stand-in for Xaero's World Map's export result. */
public class PNGExportResult {
    private final PNGExportResultType type;

    public PNGExportResult(PNGExportResultType type) {
        this.type = type;
    }

    public PNGExportResultType getType() {
        return type;
    }
}
