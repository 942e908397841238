/*
 * Collects one rule run's status, source id, match condition, target ids, detail texts and error
 * text through setters, then inserts them as one row of t_mps_srulelogentry under the header id
 * given to the constructor. Callers fill the fields first and then call saveSuccessLogs or
 * saveErrorLogs. saveSuccessLogs stores every field. saveErrorLogs stores only status, source,
 * time and error text. Each save generates a new entry id, so saving twice inserts two rows.
 */
package kd.mmc.mps.mservice.orderpool;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class StausRuleLog {
    /**
     * Stays null unless setExcutetime is called, and is bound as-is to fexcutetime in both
     * inserts.
     */
    private Date excutetime;

    public void setExcutetime(Date excutetime) {
        this.excutetime = excutetime;
    }

    public void setExcutestatus(String excutestatus) {
        this.excutestatus = excutestatus;
    }

    public void setSrcid(Long srcid) {
        this.srcid = srcid;
    }

    public void setMatchcondition(String matchcondition) {
        this.matchcondition = matchcondition;
    }

    public void setTarids(List<String> tarids) {
        this.tarids = tarids;
    }

    public void setWritedetail(String writedetail) {
        this.writedetail = writedetail;
    }

    public void setUpdatedetail(String updatedetail) {
        this.updatedetail = updatedetail;
    }

    public void setStatuschange(String statuschange) {
        this.statuschange = statuschange;
    }

    /**
     * Stores the full printed stack trace, including causes, as text, replacing any earlier error
     * value.
     */
    public void setErrors(Throwable ex) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw));
        errors = sw.toString();
    }

    public void setErrors(String reason) {
        errors = reason;
    }

    /**
     * Text fields default to a single space rather than null, so an unset field is inserted as a
     * blank string.
     */
    private String excutestatus = " ";
    private Long srcid;
    private String matchcondition = " ";
    /**
     * Joined with commas for the success insert; an empty list yields an empty string, and a list
     * of "a","b" yields "a,b".
     */
    private List<String> tarids = new ArrayList<>(2);
    private String writedetail = " ";
    private String updatedetail = " ";
    private String statuschange = " ";
    /**
     * Left null until a setErrors overload runs; each save method handles null differently.
     */
    private String errors;


    /**
     * Header id shared by every entry row this object writes, bound to fid.
     */
    private Long logid;

    public StausRuleLog(Long logid) {
        this.logid = logid;
    }

    public void saveSuccessLogs() {
        long entryid = DB.genLongId("t_mps_srulelogentry");
        // The sixteen placeholders pair in order with the array below. The plain fmatchcondition,
        // ftarids, fwritedetail and fupdatedetail columns receive a space, while their _tag
        // columns receive the values. statuschange goes only to fstatuschange_tag.
        String sqlStr = "insert into t_mps_srulelogentry (fid, fentryid, fexcutestatus, fsrcid, fmatchcondition, fmatchcondition_tag, ftarids,"
                + "ftarids_tag,fwritedetail, fwritedetail_tag,fexcutetime," + "fupdatedetail,fupdatedetail_tag,fstatuschange_tag,ferrors,ferrors_tag) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // ferrors keeps at most the first 255 characters, so a 1,000-character trace stores
        // characters 0 to 254, while ferrors_tag keeps the whole text; null errors become a space
        // in both.
        String errorsShort = errors == null ? " " : errors.length() > 255 ? errors.substring(0, 255) : errors;
        String errorsTag = errors == null ? " " : errors;
        DB.execute(DBRoute.of("scm"), sqlStr, new Object[]{logid, entryid, excutestatus, srcid, " ", matchcondition, " ", String.join(",", tarids), " ", writedetail, excutetime, " ", updatedetail, statuschange, errorsShort, errorsTag});
    }

    public void saveErrorLogs() {
        long entryid = DB.genLongId("t_mps_srulelogentry");
        String sqlStr = "insert into t_mps_srulelogentry (fid, fentryid, fexcutestatus, fsrcid,fexcutetime,ferrors,ferrors_tag) values (?,?,?,?,?,?,?)";
        // ferrors always gets the fixed localized message here, while ferrors_tag gets the raw
        // errors value, which is null if no setErrors call was made.
        DB.execute(DBRoute.of("scm"), sqlStr, new Object[]{logid, entryid, excutestatus, srcid, excutetime, ResManager.loadKDString("程序异常，请点击查看详情。", "StausRuleLog_0", "mmc-mps-mservice", new Object[0]), errors});
    }
}
