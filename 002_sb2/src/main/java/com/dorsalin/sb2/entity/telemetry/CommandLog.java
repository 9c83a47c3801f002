/*
 * Persists one logged command as a row of the command_log table: when it occurred, the topic it
 * was sent on and its payload text, with the identifier supplied by the GeneratedIdEntity base.
 * The static create factory fills all three fields in one call.
 */
package com.dorsalin.sb2.entity.telemetry;

import com.dorsalin.sb2.entity.GeneratedIdEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Table;

import java.util.Date;

@Entity
@Table(name = "command_log")
public class CommandLog extends GeneratedIdEntity {
	private Date date;
	private String topic;
	private String payload;

	public static CommandLog create(Date date, String topic, String payload) {
		var cl = new CommandLog();
		cl.setDate(date);
		cl.setTopic(topic);
		cl.setPayload(payload);
		return cl;
	}

	public Date getDate() {
		return date;
	}

	public String getTopic() {
		return topic;
	}

	public String getPayload() {
		return payload;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public void setPayload(String payload) {
		this.payload = payload;
	}
}
