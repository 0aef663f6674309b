/*
 * Turns a Quartz job-scheduling bundle for an email report into editable fields, and writes the
 * bundle back as job-scheduling XML. fromBundle copies the job's name, recipient, cron expression
 * and next fire time into the fields and keeps the bundle. toXml and isEnabled then read only that
 * bundle, so fromBundle or setBundle must be called first. Edits made through the setters reach
 * neither the XML nor the enabled check unless the bundle itself is changed.
 */
package com.braterio.logfaces.server.vo;

import com.braterio.logfaces.server.jobs.EmailReportJob;
import com.braterio.logfaces.server.util.Utils;

import java.util.Iterator;

import org.dom4j.Element;
import org.quartz.CronTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.xml.JobSchedulingBundle;

public class EmailReportEntryVO {
  
  private String name = "";
  
  private String newName = "";
  
  private String cron = "";
  
  private String sendTo = "";
  
  private String nextFireTime = "";
  
  private JobSchedulingBundle bundle =  null;

  public static EmailReportEntryVO fromBundle(JobSchedulingBundle bundle) {
    EmailReportEntryVO vo = new EmailReportEntryVO();
    vo.setName(bundle.getJobDetail().getName());
    // newName starts equal to name, so the two differ only after a caller sets a new one.
    vo.setNewName(vo.getName());
    vo.setSendTo(bundle.getJobDetail().getJobDataMap().getString("sendTo"));
    
    // The bundle must hold at least one trigger, and the first must be a CronTrigger; otherwise
    // get(0) or the cast throws. Any later triggers are ignored.
    final CronTrigger trigger = (CronTrigger)bundle.getTriggers().get(0);
    
    vo.setCron(trigger.getCronExpression());
    // Without a next fire time the field keeps its empty default instead of holding null.
    if (trigger.getNextFireTime() != null) {
      vo.setNextFireTime(Utils.timeStamp(trigger.getNextFireTime()));
    }
    vo.setBundle(bundle);
    
    return vo;
  }
  

  public void toXml(Element root) {

    final JobDetail jobDetail = bundle.getJobDetail();
    final CronTrigger trigger = (CronTrigger)bundle.getTriggers().get(0);
    
    final Element job = root.addElement("job");
    final Element detail = job.addElement("job-detail");
    detail.addElement("name").addText(jobDetail.getName());
    // The group is always written as reports and the job class as EmailReportJob, whatever the
    // bundle's detail says. The trigger below is named after the job.
    detail.addElement("group").addText("reports");
    detail.addElement("description").addText(jobDetail.getDescription());
    detail.addElement("job-class").addText(EmailReportJob.class.getName());
    final Element detailData = detail.addElement("job-data-map");
    detailData.addAttribute("allows-transient-data", "false");
    
    final JobDataMap dataMap = jobDetail.getJobDataMap();
    // Every data map entry is written as a key and value pair. A value that is not a String fails
    // the cast.
    for (Iterator iter = dataMap.keySet().iterator(); iter.hasNext();) {
      String key = (String)iter.next();
      String value = (String)dataMap.get(key);
      
      Element mapEntry = detailData.addElement("entry");
      mapEntry.addElement("key").addText(key);
      mapEntry.addElement("value").addText(value);
    }

    final Element trig = job.addElement("trigger");
    final Element cron = trig.addElement("cron");
    cron.addElement("name").addText(jobDetail.getName());
    cron.addElement("group").addText("reports");
    cron.addElement("job-name").addText(jobDetail.getName());
    cron.addElement("job-group").addText("reports");
    cron.addElement("cron-expression").addText(trigger.getCronExpression());
    cron.addElement("misfire-instruction").addText("MISFIRE_INSTRUCTION_DO_NOTHING");
  }
  

  public boolean isEnabled() {
    final JobDetail jobDetail = bundle.getJobDetail();
    // A missing entry parses as false, and so does any text other than true in any letter case.
    String enabled = (String)jobDetail.getJobDataMap().get("enabled");
    return Boolean.parseBoolean(enabled);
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
  
  public String getSendTo() {
    return sendTo;
  }
  
  public void setSendTo(String sendTo) {
    this.sendTo = sendTo;
  }

  public String getNewName() {
    return newName;
  }

  public void setNewName(String newName) {
    this.newName = newName;
  }

  public String getNextFireTime() {
    return nextFireTime;
  }

  public void setNextFireTime(String nextFireTime) {
    this.nextFireTime = nextFireTime;
  }

  public JobSchedulingBundle getBundle() {
    return bundle;
  }

  public void setBundle(JobSchedulingBundle bundle) {
    this.bundle = bundle;
  }
}
