package com.hp.svctools.managedentities;

/**
 * This is a way to add informational content to the ManagedEntities factories. A factory may add additional properties, this 
 * is a way to provide additional information.
 * */
public class ManagedEntitiesSpecials {
	
	/** Additional properties for a managed entity. */
	private String m_addProps[] = null;
	/** Additional display for m_addProps. */
	private String m_addDisplay[] = null;
	/** Additional properties with valid choices for a managed entity.  */
	private String m_choiceProps[] = null;
	/** Additional attribute choices: valid values, display value and non-null valid value size. */
	private String m_choices[][][] = null; // [attr][values, display][value];
	
	/**
	 * Second index into m_choices: row VALUES holds the stored values and row DISPLAY the matching
	 * user text. CHOICE_SIZE equals the row length 2 used in setChoiceProps.
	 */
	public static final int VALUES = 0;
	public static final int DISPLAY = 1;
	public static final int CHOICE_SIZE = 2;
	
	/** Script, if any, for the m_addProps. This script may be evaluated on the client or server,
	 *  depending up the implementation. */
	private String m_script = null;
	
	/**
	 * @return the addProps
	 */
	public String[] getAddProps() {
		return m_addProps;
	}

	/**
	 * @param addProps the addProps to set
	 * @param display values to display to the user
	 */
	public void setAddProps(String[] addProps, String[] display) {
		this.m_addProps = addProps;
		this.m_addDisplay = display;
	}

	/**
	 * @return the choiceProps
	 */
	public String[] getChoiceProps() {
		return m_choiceProps;
	}

	/**
	 * @param choiceProps the choiceProps to set
	 */
	public void setChoiceProps(String[] choiceProps) {
		m_choiceProps = choiceProps;
		// This replaces any earlier choices and must run before setPropChoices, which otherwise
		// finds m_choices null. Each row starts with both slots null.
		m_choices = new String[m_choiceProps.length][][];
		for (int i = 0; i < m_choices.length; i++) {
			m_choices[i] = new String[2][];
		}
	}
	
	
	/**
	 * Specify the restricted values for the property.
	 * @param prop
	 * @param values
	 */
	public void setPropChoices(int prop, String[] values) {
		// The same array serves as both values and display.
		setPropChoices(prop, values, values);
	}

	/**
	 * Specify the restricted values for the property.
	 * @param prop index into m_choices
	 * @param values
	 * @param display for the user
	 */
	public void setPropChoices(int prop, String[] values, String[] display) {
		// prop indexes the choiceProps array; a value outside its range throws.
		m_choices[prop][VALUES] = values;
		m_choices[prop][DISPLAY] = display;
	}
	
	public String[] getChoiceValues(int prop) {
		return this.m_choices[prop][VALUES];
	}
	
	public String[] getChoiceDisplay(int prop) {
		return this.m_choices[prop][DISPLAY];
	}
	
	/**
	 * 
	 * @return values to display to the users.
	 */
	public String[] getAddDisplay() {
		return m_addDisplay;
	}

	/**
	 * Merge in further information.
	 * @param in
	 */
	public void merge(ManagedEntitiesSpecials in) {
		if (in == null) {
			return;
		}
		String tmp[] = null;
		// Merge in the additional properties
		String intmp[] = in.m_addDisplay;
		// Arrays are appended with this object's entries first. Example: 2 display entries plus 3
		// gives 5. When this side is null, the incoming array itself is adopted, not copied.
		if (intmp != null) {
			if (this.m_addDisplay == null) {
				this.m_addDisplay = intmp;
			}
			else {
				tmp = new String[m_addDisplay.length + intmp.length];
				System.arraycopy(m_addDisplay, 0, tmp, 0, m_addDisplay.length);
				System.arraycopy(intmp, 0, tmp, m_addDisplay.length, intmp.length);
				this.m_addDisplay = tmp;
			}
		}
		intmp = in.m_addProps;
		if (intmp != null) {
			if (this.m_addProps == null) {
				this.m_addProps = intmp;
			}
			else {
				tmp = new String[m_addProps.length + intmp.length];
				System.arraycopy(m_addProps, 0, tmp, 0, m_addProps.length);
				System.arraycopy(intmp, 0, tmp, m_addProps.length, intmp.length);
				this.m_addProps = tmp;
			}
		}
		
		// And their choices
		intmp = in.m_choiceProps;
		if (intmp != null) {
			if (this.m_choiceProps == null) {
				this.m_choiceProps = intmp;
			}
			else {
				tmp = new String[m_choiceProps.length + intmp.length];
				System.arraycopy(m_choiceProps, 0, tmp, 0, m_choiceProps.length);
				System.arraycopy(intmp, 0, tmp, m_choiceProps.length, intmp.length);
				this.m_choiceProps = tmp;
			}			
		}
		String inchoicetmp[][][] = in.m_choices;
		if (inchoicetmp != null) {
			if (this.m_choices == null) {
				this.m_choices = inchoicetmp;
			}
			else {
				// Choice rows are appended in the same order as choiceProps above, so row i keeps
				// pairing with choiceProps[i] as long as each side was paired.
				String[][][] choicetmp = new String[m_choices.length + inchoicetmp.length][][];
				System.arraycopy(m_choices, 0, choicetmp, 0, m_choices.length);
				System.arraycopy(inchoicetmp, 0, choicetmp, m_choices.length, inchoicetmp.length);
				this.m_choices = choicetmp;
			}
		}
		
		// And the scripts
		if (this.m_script == null) {
			this.m_script = in.m_script;
		}
		else if (in.m_script != null) {
			this.m_script = m_script+ "\n\n" + in.m_script;
		}
	}

	/**
	 * @return the script
	 */
	public String getScript() {
		return m_script;
	}

	/**
	 * @param script the script to set
	 */
	public void setScript(String script) {
		this.m_script = script;
	}
}
