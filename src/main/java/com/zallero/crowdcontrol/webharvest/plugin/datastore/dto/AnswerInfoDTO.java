package com.zallero.crowdcontrol.webharvest.plugin.datastore.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * An answer of a task: its code, whether it is required, and for a group answer its sub-answers.
 */
public class AnswerInfoDTO {

	private String answerCode;
	private boolean required;
	/**
	 * Starts as an empty list, so an answer with no sub-answers can be iterated without a null
	 * check.
	 */
	private List<AnswerInfoDTO> subAnswers = new ArrayList<>();

	public String getAnswerCode() {
		return answerCode;
	}

	public boolean isRequired() {
		return required;
	}

	public List<AnswerInfoDTO> getSubAnswers() {
		return subAnswers;
	}
}
