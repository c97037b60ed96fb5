/*
 * Mutable holder for one segment's figures: tablespace name, segment name, status, and four long
 * values named next, max_ext, inuse and auto. The constructor sets all of them, and each has its
 * own getter and setter. Nothing is checked or derived; the class only carries what callers pass
 * in.
 */
package oracle.upgrade.commons.pojos;

public class RSInfo {
    private String m_tbs_name;
    private String m_seg_name;
    private String m_status;
    private long m_next;
    private long m_max_ext;
    private long m_inuse;
    private long m_auto;

    /**
     * Stores the arguments in order without validation. The long values keep whatever unit the
     * caller used.
     */
    public RSInfo(String tbs_name, String seg_name, String status, long next, long max_ext, long inuse, long auto) {
        m_tbs_name = tbs_name;
        m_seg_name = seg_name;
        m_status = status;
        m_next = next;
        m_max_ext = max_ext;
        m_inuse = inuse;
        m_auto = auto;
    }

    public String get_tbs_name() {
        return m_tbs_name;
    }

    public void set_tbs_name(String tbs_name) {
        m_tbs_name = tbs_name;
    }

    public String get_seg_name() {
        return m_seg_name;
    }

    public void set_seg_name(String seg_name) {
        m_seg_name = seg_name;
    }

    public String get_status(){
        return m_status;
    }

    public void set_status(String status){
        m_status = status;
    }

    public long get_next() {
        return m_next;
    }

    public void set_next(long next) {
        m_next = next;
    }

    public long get_max_ext() {
        return m_max_ext;
    }

    public void set_max_ext(long max_ext) {
        m_max_ext = max_ext;
    }

    public long get_inuse() {
        return m_inuse;
    }

    public void set_inuse(long inuse) {
        m_inuse = inuse;
    }

    public long get_auto() {
        return m_auto;
    }

    public void set_auto(long auto) {
        m_auto = auto;
    }
}
