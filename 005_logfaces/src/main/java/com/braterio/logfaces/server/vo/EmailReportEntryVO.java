/*
 * Holds the editable settings of one scheduled email report and converts them to and from the
 * Quartz job that runs it. fromBundle reads the job detail, its job data map and its first
 * trigger, which must be a CronTrigger, into a new object and keeps the bundle. updateBundle
 * writes the edited fields back into that same bundle, so fromBundle or setBundle must come first.
 * The job data map stores each report setting as a string that fromBundle parses back. toXml emits
 * the same job and trigger as Quartz scheduling XML in the reports group, and toParams copies the
 * fields into a map.
 */
package com.braterio.logfaces.server.vo;

import com.braterio.logfaces.server.jobs.EmailReportJob;
import com.braterio.logfaces.server.util.Utils;

import java.util.Map;

import org.dom4j.Element;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.impl.calendar.MonthlyCalendar;
import org.quartz.xml.JobSchedulingBundle;

public class EmailReportEntryVO {
    
    private String id;
    private String name;
    /**
     * fromBundle sets this to the loaded job name and only setOriginalName changes it afterwards,
     * so it keeps the stored name while name is edited.
     */
    private String originalName;
    private String cron;
    //email specific
    private boolean enabled;
    private String mailTo;
    private String mailDescription;
    private String mailPriority;
    private int zipLimit;
    private String layoutFormat;
    private double sizeInHours;
    private String level;
    private String matchDomains;
    private String matchHosts;
    private String matchLoggers;
    private String matchMessage;
    private boolean onlyThrown;

    // runtime report information
    private String nextFireTime = "";
    
    //the job scheduler
    private JobSchedulingBundle bundle;
    

    /**
     * Starts the fields that toXml writes without a null check as empty strings; the other string
     * fields begin null, and toXml writes those as empty text.
     */
    public EmailReportEntryVO() {
        super();
        name = "";
        originalName = "";
        cron = "";
        mailTo = "";
        mailDescription = "";
    }

    
    /**
     * Copies the edited fields into the bundle's job detail, first trigger and job data map.
     * setCronExpression throws ParseException for a malformed expression, and by that point the
     * job name and description have already been changed.
     */
    public void updateBundle() throws Exception {
        JobDataMap dataMap = bundle.getJobDetail().getJobDataMap();
        bundle.getJobDetail().setName(name);
        bundle.getJobDetail().setDescription(mailDescription);
       
        CronTrigger trigger = (CronTrigger) bundle.getTriggers().get(0);
        trigger.setCronExpression(cron);
        trigger.setName(name);
        // Recomputes the first fire time from the new expression, so the next fire time recorded
        // below reflects the edit and not the old schedule.
        trigger.computeFirstFireTime(new MonthlyCalendar());
        setNextFireTime(Utils.timeStamp(trigger.getNextFireTime()));
        
        //report specific
        dataMap.put("id", id);
        // Values go in as strings, for example zipLimit 5 becomes "5" and sizeInHours 12.5 becomes
        // "12.5", which fromBundle parses back with Integer.parseInt and Double.parseDouble.
        dataMap.put("enabled", Boolean.toString(enabled));
        dataMap.put("mailTo", mailTo);
        dataMap.put("mailPriority", mailPriority);
        dataMap.put("zipLimit", Integer.toString(zipLimit));
        dataMap.put("layoutFormat", layoutFormat);
        dataMap.put("sizeInHours", Double.toString(sizeInHours));
        dataMap.put("level", level);
        dataMap.put("matchDomains", matchDomains);
        dataMap.put("matchHosts", matchHosts);
        dataMap.put("matchLoggers", matchLoggers);
        dataMap.put("matchMessage", matchMessage);
        dataMap.put("onlyThrown", Boolean.toString(onlyThrown));

        
    }

    /**
     * Builds a value object from a loaded job and keeps the bundle, so updateBundle can later
     * write into it. Missing entries fall back this way: mailPriority becomes normal, zipLimit 1,
     * sizeInHours 24, and enabled and onlyThrown false, since Boolean.parseBoolean(null) is false.
     */
    public static EmailReportEntryVO fromBundle(JobSchedulingBundle bundle) {
        EmailReportEntryVO vo = new EmailReportEntryVO();
        vo.setBundle(bundle);
        
        JobDataMap dataMap = bundle.getJobDetail().getJobDataMap();

        vo.setId((String)dataMap.get("id"));
        vo.setName(bundle.getJobDetail().getName());
        vo.setOriginalName(vo.getName());
        
        CronTrigger trigger = (CronTrigger) bundle.getTriggers().get(0);
        vo.setCron(trigger.getCronExpression());
        // A trigger that will not fire again has no next fire time; nextFireTime then keeps its
        // empty default.
        if (trigger.getNextFireTime() != null) {
            vo.setNextFireTime(Utils.timeStamp(trigger.getNextFireTime()));
        }
        
        vo.setEnabled(Boolean.parseBoolean((String)dataMap.get("enabled")));
        
        // populate report info
        vo.setMailTo(dataMap.getString("mailTo"));
        vo.setMailDescription(bundle.getJobDetail().getDescription());
        String temp = (String) dataMap.get("mailPriority");
        if( temp == null ) {
            temp = "normal";
        }
        vo.setMailPriority(temp);
        
        // Only a missing value gets the default; a present but non-numeric one makes
        // Integer.parseInt throw NumberFormatException out of fromBundle.
        temp = (String)dataMap.get("zipLimit");
        if( temp == null ) {
            temp = "1";
        }
        vo.setZipLimit(Integer.parseInt(temp));
        vo.setLayoutFormat((String)dataMap.get("layoutFormat"));
        // Any failure, including a missing entry where parseDouble is handed null, falls back to
        // 24 hours.
        try {
            vo.setSizeInHours( Double.parseDouble( (String)dataMap.get("sizeInHours")));
        } catch(Exception e) {
            vo.setSizeInHours(24);
        }
        vo.setLevel( (String)dataMap.get("level"));
        vo.setOnlyThrown(Boolean.parseBoolean( (String)dataMap.get("onlyThrown")) );
        vo.setMatchDomains((String)dataMap.get("matchDomains"));
        vo.setMatchHosts((String)dataMap.get("matchHosts"));
        vo.setMatchLoggers((String)dataMap.get("matchLoggers"));
        vo.setMatchMessage((String)dataMap.get("matchMessage"));

        return vo;

    }
    
    /**
     * Appends a job element with its job-detail and a cron trigger under parent. Data map values
     * that are null are written as empty text, but name, mailDescription and cron are written as
     * they stand.
     */
    public void toXml(Element parent) {
        Element ejob = parent.addElement("job");
        Element edetail = ejob.addElement("job-detail");
        edetail.addElement("name").addText(name);
        edetail.addElement("group").addText("reports");
        edetail.addElement("description").addText(mailDescription);
        edetail.addElement("job-class").addText(EmailReportJob.class.getName());
        // Each setting becomes an entry with key and value children, using the same keys and
        // string forms that updateBundle puts and fromBundle reads.
        Element emap = edetail.addElement("job-data-map").addAttribute("allows-transient-data",
                "false");
        
        //report entry
        Element entry = emap.addElement("entry");
        entry.addElement("key").addText("id");
        entry.addElement("value").addText(id != null ? id : "");
        
        
        entry = emap.addElement("entry");
        entry.addElement("key").addText("enabled");
        entry.addElement("value").addText( Boolean.toString(enabled) );
        
        entry = emap.addElement("entry");
        entry.addElement("key").addText("mailTo");
        entry.addElement("value").addText(mailTo != null ? mailTo : "" );
        
        entry = emap.addElement("entry");
        entry.addElement("key").addText("mailPriority");
        entry.addElement("value").addText(mailPriority != null ? mailPriority : "");
        
        entry = emap.addElement("entry");
        entry.addElement("key").addText("zipLimit");
        entry.addElement("value").addText(Integer.toString(zipLimit));
        
        entry = emap.addElement("entry");
        entry.addElement("key").addText("layoutFormat");
        entry.addElement("value").addText(layoutFormat != null ? layoutFormat : "");
        
        entry = emap.addElement("entry");
        entry.addElement("key").addText("sizeInHours");
        entry.addElement("value").addText(Double.toString(sizeInHours));
        
        entry = emap.addElement("entry");
        entry.addElement("key").addText("level");
        entry.addElement("value").addText( level != null ? level : "" );
        
        entry = emap.addElement("entry");
        entry.addElement("key").addText("onlyThrown");
        entry.addElement("value").addText(Boolean.toString(onlyThrown));
        
        entry = emap.addElement("entry");
        entry.addElement("key").addText("matchDomains");
        entry.addElement("value").addText( matchDomains != null ? matchDomains : "" );
        
        entry = emap.addElement("entry");
        entry.addElement("key").addText("matchHosts");
        entry.addElement("value").addText( matchHosts != null ? matchHosts : "" );
        
        entry = emap.addElement("entry");
        entry.addElement("key").addText("matchLoggers");
        entry.addElement("value").addText( matchLoggers != null ? matchLoggers : "" );
        
        entry = emap.addElement("entry");
        entry.addElement("key").addText("matchMessage");
        entry.addElement("value").addText( matchMessage != null ? matchMessage : "" );
        
        
        
        
        // The trigger points at its job through job-name and job-group, so both must match the
        // job-detail name and group written above.
        Element ecron = ejob.addElement("trigger").addElement("cron");
        ecron.addElement("name").addText(name);
        ecron.addElement("group").addText("reports");
        ecron.addElement("job-name").addText(name);
        ecron.addElement("job-group").addText("reports");
        ecron.addElement("cron-expression").addText(cron);
        // With this misfire instruction a missed run is not made up; the trigger waits for its
        // next scheduled time.
        ecron.addElement("misfire-instruction").addText("MISFIRE_INSTRUCTION_DO_NOTHING");
    }
    
    /**
     * Unlike the job data map, booleans and numbers go in boxed, not as strings. The four match
     * fields pass through Utils.trimString with a limit of 20 rather than being copied as stored.
     */
    public void toParams(Map params) {
        params.put("id", id);
        params.put("name", name);
        params.put("originalName", originalName);
        params.put("cron", cron);
        params.put("enabled", enabled);
        params.put("mailTo", mailTo);
        params.put("mailDescription", mailDescription);
        params.put("mailPriority", mailPriority);
        params.put("zipLimit", zipLimit);
        params.put("layoutFormat", layoutFormat);
        params.put("sizeInHours", sizeInHours);
        params.put("level", level);
        params.put("matchDomains", Utils.trimString(matchDomains, 20));
        params.put("matchHosts", Utils.trimString(matchHosts, 20));
        params.put("matchLoggers",Utils.trimString(matchLoggers, 20));
        params.put("matchMessage", Utils.trimString(matchMessage, 20));
        params.put("onlyThrown", onlyThrown);
    }
    

    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCron() {
        return cron;
    }

    public void setCron(String cron) {
        this.cron = cron;
    }



    public String getMailTo() {
        return mailTo;
    }

    public void setMailTo(String sendTo) {
        this.mailTo = sendTo;
    }



    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String name) {
        this.originalName = name;
    }

    public String getNextFireTime() {
        return nextFireTime;
    }

    public void setNextFireTime(String next) {
        this.nextFireTime = next;
    }
    
    public JobSchedulingBundle getBundle() {
        return bundle;
    }

    public void setBundle(JobSchedulingBundle bundle) {
        this.bundle = bundle;
    }

    public String getMailDescription() {
        return mailDescription;
    }

    public void setMailDescription(String string) {
        this.mailDescription = string;
    }

    public String getMailPriority() {
        return mailPriority;
    }

    public void setMailPriority(String priority) {
        this.mailPriority = priority;
    }

    public int getZipLimit() {
        return zipLimit;
    }

    public void setZipLimit(int zipLimit) {
        this.zipLimit = zipLimit;
    }

    public String getLayoutFormat() {
        return layoutFormat;
    }

    public void setLayoutFormat(String layout) {
        this.layoutFormat = layout;
    }

    public double getSizeInHours() {
        return sizeInHours;
    }

    public void setSizeInHours(double sizeInHours) {
        this.sizeInHours = sizeInHours;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getMatchDomains() {
        return matchDomains;
    }

    public void setMatchDomains(String matchDomains) {
        this.matchDomains = matchDomains;
    }

    public String getMatchHosts() {
        return matchHosts;
    }

    public void setMatchHosts(String matchHosts) {
        this.matchHosts = matchHosts;
    }

    public String getMatchLoggers() {
        return matchLoggers;
    }

    public void setMatchLoggers(String matchLoggers) {
        this.matchLoggers = matchLoggers;
    }

    public String getMatchMessage() {
        return matchMessage;
    }

    public void setMatchMessage(String matchMessage) {
        this.matchMessage = matchMessage;
    }

    public boolean isOnlyThrown() {
        return onlyThrown;
    }

    public void setOnlyThrown(boolean onlyThrown) {
        this.onlyThrown = onlyThrown;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getId() {
        return id;
    }


    public void setId(String id) {
        this.id = id;
    }

}
