/*
 * Builds and serves the Swing preferences tab, whose controls write their values to the
 * application's stored settings as soon as they change. Each widget lives in a static field and is
 * created on the first call to its getter, and getPreferencesPanel arranges them into titled
 * Search, Browser, Proxy and Updates sections. Numeric and proxy text fields send focus loss and
 * Enter to commitValue, which range-checks the text and either stores it or restores the stored
 * value and shows the allowed range. Check boxes and radio buttons store their state directly from
 * their listeners. The enable helpers read the widget fields directly, so they may run only after
 * those widgets exist.
 */
package app.search;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.text.NumberFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.text.NumberFormatter;

import sxPk.SxUtils;

/**
 * Displays the preferences and settings panel for the application.
 *
 */
public class PreferencesPanel extends SxUtils {
    /**
     * Every widget field starts null and is filled once by its lazy getter; after that the same
     * component is reused for layout, listeners and the restore-defaults reload.
     */
    private static JLabel resultsLabel = null;
	private static JFormattedTextField resultsField = null;
    private static JLabel cpuLabel = null;
	private static JFormattedTextField cpuField = null;
    private static JLabel timeoutLabel = null;
	private static JFormattedTextField timeoutField = null;
    private static JLabel threadsLabel = null;
	private static JFormattedTextField threadsField = null;
    private static JLabel connectionsLabel = null;
	private static JFormattedTextField connectionsField = null;
    private static JLabel statusLabel = null;
	private static JFormattedTextField statusField = null;
    private static JLabel matchNodeLabel = null;
	private static JFormattedTextField matchNodeField = null;
    private static JLabel updateLabel = null;
	private static JFormattedTextField updateDaysField = null;
    private static JLabel daysLabel = null;
    private static JLabel unusedLabel = null;
	/**
	 * Groups the two browser-mode radio buttons so that selecting one clears the other.
	 */
	private static ButtonGroup browserGroup = null;
	private static JRadioButton singleWindowButton = null;
	private static JRadioButton multipleWindowsButton = null;
    private static JLabel browserCountLabel = null;
	private static JTextField browserCountField = null;
    private static JCheckBox proxyCheck = null;
    private static JLabel proxyHostLabel = null;
    private static JTextField proxyHostField = null;
    private static JLabel proxyPortLabel = null;
	private static JFormattedTextField proxyPortField = null;
    private static JCheckBox deadLinksCheck = null;
    private static JCheckBox duplicatesCheck = null;
    private static JCheckBox unusedCheck = null;
    private static JCheckBox shutdownPromptCheck = null;
    private static JCheckBox updatesCheck = null;
    private static JCheckBox downloadImagesCheck = null;
    private static JCheckBox javaSecurityCheck = null;
    private static JCheckBox verboseCheck = null;
	private static JButton updateNowButton = null;
	private static JButton restoreDefaultsButton = null;
	/**
	 * Set on the first getPreferencesPanel call and never cleared, so the panel is built only once
	 * per class load, even if building it threw part way through.
	 */
	private static JPanel preferencesPanel = null;

	/**
	 * Passed to Dialogs.setHelpId as the help identifier of the finished panel.
	 */
	private static String preferencesKey = "SxPreferences";

	// Singleton
	private final static PreferencesPanel instance=new PreferencesPanel();

	/**
	 * Returns the instance created during class initialization; by then the constructor has
	 * already built the panel.
	 */
	public static PreferencesPanel getInstance() {
			return instance;
	}

	/**
	 * Builds the panel while the class is being initialized. Static initializers run in textual
	 * order, and the null field initializers above come before the instance field, so they run
	 * first and do not wipe the widgets this call creates.
	 */
	private PreferencesPanel()  {
		getPreferencesPanel();
	}

	/**
	 * This method initializes a FocusListener
	 *```````````````````````````````````````
	 */
	private static FocusListener createFocusListener() {
		// Each call returns a new listener, and every text field gets its own; only losing focus
		// does anything, so tabbing or clicking away from a field stores its value.
		return new java.awt.event.FocusListener()  {

			@Override
            public void focusGained(java.awt.event.FocusEvent e)  { }

			@Override
            public void focusLost(java.awt.event.FocusEvent e)  {
                // The event source is the field this listener was attached to, which commitValue
                // then identifies by reference.
                commitValue((Component) e.getSource());
			}
		};
	}

	/**
	 * This method initializes an ActionListener
	 *```````````````````````````````````````
	 */
	private static ActionListener createActionListener() {
		// A text field fires an action event when Enter is pressed, so Enter stores the value
		// without leaving the field.
		return new ActionListener(){
			@Override
            public void actionPerformed(ActionEvent e)  {
                commitValue((Component) e.getSource());
			}
		};
	}

    /**
     * Validates and stores the entered value of the given component.
     *```````````````````````````````````````
     */
    private static void commitValue(Component whichField)  {
		// The cast holds because the listeners are only attached to JTextField or
		// JFormattedTextField instances.
		String inputString = ((JTextField)whichField).getText();
		int inputValue = 0;
		try {
			// Integer.parseInt accepts only an optional sign and digits, so empty text, spaces or
			// grouped text such as "1,000" all throw and take the catch branch.
			inputValue = Integer.parseInt(inputString);
		} catch(NumberFormatException e)  {
			// The proxy host is the only field whose non-numeric text is accepted; it is stored as
			// typed, including empty text, and no range check runs.
			if (whichField==proxyHostField)  {
				setProxyHost(inputString);
				return;
			}
			inputValue = -1; // not a number: refused below as out of range, the old value is put back
		}
		// Fields are matched by reference. In each branch, a value outside the range puts the
		// stored value back into the field before the error dialog appears; a value inside the
		// range is stored through the inherited setter.
		if (whichField==resultsField)  {
			// Example: typing 60000 gives 60000 > 50000, so the field shows the stored result
			// count again and the dialog reports the range 1 to 50000.
			if (inputValue<1 || inputValue>50000)  {
				((JTextField)whichField).setText(String.valueOf(getResultsPerEngine()));
				showRangeError(1,50000,whichField);
			}  else
				setResultsPerEngine(inputValue);
		}	else if (whichField==cpuField)  {
			// Example: "3" parses to 3, which is below 5, so the stored CPU limit is shown again;
			// "75" is stored.
			if (inputValue<5 || inputValue>100)  {
				((JTextField)whichField).setText(String.valueOf(getCpuLimit()));
				showRangeError(5,100,whichField);
			}  else
				setCpuLimit(inputValue);
		}	else if (whichField==timeoutField)  {
			if (inputValue<1 || inputValue>60)  {
				((JTextField)whichField).setText(String.valueOf(getTimeoutSeconds()));
				showRangeError(1,60,whichField);
			}  else
				setTimeoutSeconds(inputValue);
		}	else if (whichField==statusField)  {
			// Zero is allowed here, so only negative numbers (including the -1 from unparsable
			// text) or numbers above 10000 are refused.
			if (inputValue<0 || inputValue>10000)  {
				((JTextField)whichField).setText(String.valueOf(getMaxLines()));
				showRangeError(0,10000,whichField);
			}  else
				setMaxLines(inputValue);
		}	else if (whichField==updateDaysField)  {
			if (inputValue<1 || inputValue>60)  {
				((JTextField)whichField).setText(String.valueOf(getUpdateDays()));
				showRangeError(1,60,whichField);
			}  else
				setUpdateDays(inputValue);
		}	else if (whichField==matchNodeField)  {
			// Accepts 1 to 5 folders; the duplicates check box shows "0" here while unchecked, but
			// that text is not stored unless the field commits it.
			if (inputValue<1 || inputValue>5)  {
				((JTextField)whichField).setText(String.valueOf(getMatchFolders()));
				showRangeError(1,5,whichField);
			}  else
				setMatchFolders(inputValue);
		}	else if (whichField==proxyPortField)  {
			// Example: "8080" parses to 8080, which lies within 0 to 64000, so the port is stored
			// and proxy use is switched on.
			if (inputValue<0 || inputValue>64000)  {
				((JTextField)whichField).setText(String.valueOf(getProxyPort()));
				showRangeError(0,64000,whichField);
			}  else  {
				// The typed text is stored rather than the parsed number, so "080" is kept with
				// its leading zero even though it checked as 80.
				setProxyPort(inputString);
				setUseProxy(true);
			}
		}	else if (whichField==browserCountField)  {
			if (inputValue<1 || inputValue>30)  {
				((JTextField)whichField).setText(String.valueOf(getMaxBrowserWindows()));
				showRangeError(1,30,whichField);
			}  else
				setMaxBrowserWindows(inputValue);
		}	else if (whichField==threadsField)  {
			// The thread limit must be between 15 and 100; for example, 10 is refused and the
			// stored value comes back.
			if (inputValue<15 || inputValue>100)  {
				((JTextField)whichField).setText(String.valueOf(getMaxThreads()));
				showRangeError(15,100,whichField);
			}  else
				setMaxThreads(inputValue);
		}	else if (whichField==connectionsField)  {
			if (inputValue<5 || inputValue>25)  {
				((JTextField)whichField).setText(String.valueOf(getMaxConnectionsPerHost()));
				showRangeError(5,25,whichField);
			}  else
				setMaxConnectionsPerHost(inputValue);
		}
    }

    /**
     * Shows a dialog with the allowed range for a preferences setting.
     *``````````````````````````````````````````````````````````````
     */
	private static void showRangeError(int rangeMin, int rangeMax, Component fieldToFocus) {
		// The preferences tab is selected first so the offending field is showing when it asks for
		// focus; focus is requested before the message appears.
		MainWindow.selectTab(3);
        fieldToFocus.requestFocus();
		// For the CPU field this reads "Value of this field cannot be less than 5 or greater than
		// 100".
		Dialogs.showInfo("Value of this field cannot be less than "+rangeMin+""
					+" or greater than "+rangeMax);
	}

	/**
	 * Prompts for no. of windows to show
	 *'''''''''''''''''''''''''''''''''''
	 */
	private static ButtonGroup getBrowserGroup() {
		// The nested getBrowserGroup calls return the field just assigned, so they add both
		// buttons without recursing further.
		if (browserGroup==null)  {
			browserGroup=new ButtonGroup();
			getBrowserGroup().add(getSingleWindowButton());
			getBrowserGroup().add(getMultipleWindowsButton());
		}
		return browserGroup;
	}
	/**
	 * The string passed to the constructor is the button text, and setText replaces it at once.
	 */
	private static JRadioButton getSingleWindowButton() {
		if (singleWindowButton==null)  {
			singleWindowButton = new JRadioButton("sxJRadioButtonBrowserWindowSingle");
			singleWindowButton.setText("Single browser window");
			// The button starts selected only when the stored mode is 0. If the mode is neither 0
			// nor 1, neither button starts selected.
			if (getBrowserMode()==0)
				singleWindowButton.setSelected(true);
			singleWindowButton.addActionListener(new java.awt.event.ActionListener()  {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e)  {
					// Switching to a single window stores mode 0, disables the window-count
					// controls and calls BrowserPool.resetAll.
					Settings.setBrowserMode(0);
					setBrowserCountEnabled(false);
					BrowserPool.resetAll(false,true);
				}
			});
		}
		return singleWindowButton;
	}
	private static JRadioButton getMultipleWindowsButton() {
		if (multipleWindowsButton==null)  {
			multipleWindowsButton = new JRadioButton("sxJRadioButtonBrowserWindowMultiple");
			multipleWindowsButton.setText("Multiple browser windows");
			// Selected at creation only when the stored browser mode is 1.
			if (getBrowserMode()==1)
				multipleWindowsButton.setSelected(true);
			multipleWindowsButton.addActionListener(new ActionListener()  {
				@Override
                public void actionPerformed(ActionEvent e)  {
					// Stores mode 1 and enables the window-count controls; unlike the
					// single-window button, it makes no BrowserPool call.
					Settings.setBrowserMode(1);
					setBrowserCountEnabled(true);
				}
			});
		}
		return multipleWindowsButton;
	}
/**
 * Enables/disables input no. of windows
'''''''''''''''''''''''''''''''''''''''''''''''''''''''''
 */
	public static void setBrowserCountEnabled(boolean enabled)	{
		// Reads the fields directly, so getBrowserCountLabel and getBrowserCountField must have
		// run first; otherwise this throws NullPointerException.
		browserCountLabel.setEnabled(enabled);
		browserCountField.setEnabled(enabled);
	}
	private static JLabel getBrowserCountLabel()  {
		if (browserCountLabel == null)  {
            browserCountLabel = new JLabel();
			browserCountLabel.setName("sxJLabelBrowserCount");
            browserCountLabel.setText("Maximum number of browser windows");
        }
        return browserCountLabel;
    }
	/**
	 * A plain JTextField with no number formatter, so any text can be typed here; commitValue
	 * refuses non-numbers and values outside 1 to 30.
	 */
	private static JTextField getBrowserCountField()  {
		if (browserCountField == null)  {
            browserCountField = new JTextField();
			browserCountField.setName("sxJTextFieldBrowserCount");
            browserCountField.setText(String.valueOf(getMaxBrowserWindows()));
			browserCountField.addFocusListener(createFocusListener());
			browserCountField.addActionListener(createActionListener());
        }
        return browserCountField;
    }
    static JCheckBox getProxyCheck()  {
    	if (proxyCheck==null)  {
            // The check box starts from the stored proxy flag; setSelected applies the same flag a
            // second time.
            proxyCheck = Dialogs.createCheckBox("Use a Proxy Server",
                    isUseProxy(),"sxJCheckProxyUse");
			proxyCheck.setSelected(isUseProxy());
			proxyCheck.addActionListener(new ActionListener()  {
				@Override
                public void actionPerformed(ActionEvent e)  {
					// The flag is written here and then again inside setProxyEnabled, followed by
					// a notice that the change takes effect only after a restart.
					Settings.setUseProxy(getProxyCheck().isSelected()==true);
					if (getProxyCheck().isSelected()==true)
						setProxyEnabled(true);
					else
						setProxyEnabled(false);
					showRestartNotice();
				}
			});
        }
        return proxyCheck;
    }

    /**
     * Enables/disables proxy host and port.
     *'''''''''''''''''''''''''''''''''''''
     */
	public static void setProxyEnabled(boolean enabled)	{
		// Stores the flag as well as toggling the controls, so each caller also persists proxy
		// use. The four proxy widgets must already exist.
		setUseProxy(enabled);
		proxyHostLabel.setEnabled(enabled);
		proxyHostField.setEnabled(enabled);
		proxyPortLabel.setEnabled(enabled);
		proxyPortField.setEnabled(enabled);
	}
    private static JLabel getProxyHostLabel()  {
		if (proxyHostLabel == null)  {
            proxyHostLabel = new JLabel();
			proxyHostLabel.setName("sxJLabelProxyHost");
            proxyHostLabel.setText("Proxy Host");
        }
        return proxyHostLabel;
    }
	private static JTextField getProxyHostField()  {
		if (proxyHostField == null)  {
            proxyHostField = new JTextField();
			proxyHostField.setName("sxJTextFieldProxyHost");
            proxyHostField.setText(String.valueOf(getProxyHost()));
            // Caps the height at the preferred height while keeping the maximum width, so the
            // layout can widen the field but cannot stretch it taller; the numeric fields below do
            // the same.
            proxyHostField.setMaximumSize(new Dimension((int)proxyHostField.getMaximumSize().getWidth(),
            		(int) proxyHostField.getPreferredSize().getHeight()));
			proxyHostField.addFocusListener(createFocusListener());
			proxyHostField.addActionListener(createActionListener());
        }
        return proxyHostField;
    }
    private static JLabel getProxyPortLabel()  {
		if (proxyPortLabel == null)  {
            proxyPortLabel = new JLabel();
			proxyPortLabel.setName("sxJLabelProxyPort");
            proxyPortLabel.setText("Proxy Port");
        }
        return proxyPortLabel;
    }
	static JFormattedTextField getProxyPortField()  {
		if (proxyPortField == null)  {
            // Uses the shared integer formatter; its text is still read raw and parsed by
            // commitValue.
            proxyPortField = new JFormattedTextField(createNumberFormatter());
			proxyPortField.setName("JTextFieldNoOfResults");
            // The stored port is set as text without conversion, matching the string that
            // commitValue stores.
            proxyPortField.setText(getProxyPort());
            proxyPortField.setMaximumSize(new Dimension((int)proxyPortField.getMaximumSize().getWidth(),
            		(int) proxyPortField.getPreferredSize().getHeight()));
			proxyPortField.addFocusListener(createFocusListener());
			proxyPortField.addActionListener(createActionListener());
        }
        return proxyPortField;
    }
    private static JLabel getUpdateLabel()  {
		if (updateLabel == null)  {
            updateLabel = new JLabel();
			updateLabel.setName("sxJLabeUpdateDays");
            // productName is inherited from the superclass chain, since it is not declared in this
            // class.
            updateLabel.setText("Download updates from "+productName+" every");
        }
        return updateLabel;
    }
	static JTextField getUpdateDaysField()  {
		if (updateDaysField == null)  {
            // Declared as JTextField but built as a formatted field, like the other numeric
            // inputs.
            updateDaysField = new JFormattedTextField(createNumberFormatter());
			updateDaysField.setName("sxJFTextFieldUpdateDays");
            updateDaysField.setText(String.valueOf(getUpdateDays()));
            updateDaysField.setMaximumSize(new Dimension((int)updateDaysField.getMaximumSize().getWidth(),
            		(int) updateDaysField.getPreferredSize().getHeight()));
			updateDaysField.addFocusListener(createFocusListener());
			updateDaysField.addActionListener(createActionListener());
        }
        return updateDaysField;
    }
	private static JLabel getUpdateDaysLabel()  {
		if (daysLabel == null)  {
            daysLabel = new JLabel();
			daysLabel.setName("sxJLabeUpdateDays2");
            daysLabel.setText("days");
        }
        return daysLabel;
    }
	private static JButton getUpdateNowButton()  {
    	if (updateNowButton == null)  {
            updateNowButton = new JButton();
			updateNowButton.setName("sxJButtonUpdates");
            updateNowButton.setText("Download Updates Now");
			// Created disabled, and its listener has no action.
			updateNowButton.setEnabled(false);
			updateNowButton.addActionListener(new java.awt.event.ActionListener()  {
				@Override
                public void actionPerformed(java.awt.event.ActionEvent e)   {
				}
			});
        }
        return updateNowButton;
    }
    private static JButton getRestoreDefaultsButton()  {
		if (restoreDefaultsButton == null)  {
            restoreDefaultsButton = new JButton();
			restoreDefaultsButton.setName("sxJButtonRestoreDefaults");
            restoreDefaultsButton.setText("Restore Defaults");
			restoreDefaultsButton.addActionListener(new java.awt.event.ActionListener()  {
				@Override
                public void actionPerformed(java.awt.event.ActionEvent e)  {
					// Resets the stored preferences first, then reloads every widget from
					// Settings. setText fires no action event, so none of these values pass
					// through commitValue again.
					Preferences.restoreDefaults();
					// These fields are read directly; they exist because this button is only
					// reachable on the fully built panel.
					resultsField.setText(String.valueOf(Settings.getResultsPerEngine()));
					cpuField.setText(String.valueOf(Settings.getCpuLimit()));
					timeoutField.setText(String.valueOf(Settings.getTimeoutSeconds()));
					threadsField.setText(String.valueOf(Settings.getMaxThreads()));
					connectionsField.setText(String.valueOf(Settings.getMaxConnectionsPerHost()));
					statusField.setText(String.valueOf(Settings.getMaxLines()));
					matchNodeField.setText(String.valueOf(Settings.getMatchFolders()));
					updateDaysField.setText(String.valueOf(Settings.getUpdateDays()));
					deadLinksCheck.setSelected(Settings.isRemoveDeadUrls());
					duplicatesCheck.setSelected(Settings.isRemoveDuplicates());
					shutdownPromptCheck.setSelected(Settings.isPromptEnabled());
					updatesCheck.setSelected(Settings.isAutoUpdate());
					browserCountField.setText(String.valueOf(Settings.getMaxBrowserWindows()));
					proxyCheck.setSelected(Settings.isUseProxy());
					proxyHostField.setText(Settings.getProxyHost());
					proxyPortField.setText(Settings.getProxyPort());
					getDownloadImagesCheck().setSelected(Settings.isDownloadImages());
					getJavaSecurityCheck().setSelected(Settings.isSandboxed());
					getVerboseCheck().setSelected(Settings.isDetailedMessages());
					// Both radio buttons are set explicitly, so a mode other than 0 or 1 leaves
					// neither one selected.
					getSingleWindowButton().setSelected(Settings.getBrowserMode()==0);
					getMultipleWindowsButton().setSelected(Settings.getBrowserMode()==1);
					// Enabled states are reapplied after the values load, and setProxyEnabled also
					// writes the proxy flag back to storage.
					setBrowserCountEnabled(Settings.getBrowserMode()==1);
					setProxyEnabled(Settings.isUseProxy());
					// The match field is enabled only while duplicate removal is on, matching the
					// check box listener.
					getMatchNodeInput().setEnabled(Settings.isRemoveDuplicates());
				}
			});
        }
        return restoreDefaultsButton;
    }
    private static JLabel getMatchNodeLabel()  {
		if (matchNodeLabel == null)  {
            matchNodeLabel = new JLabel();
			matchNodeLabel.setName("sxJLabelMatchNode");
            matchNodeLabel.setText(" folders");
        }
        return matchNodeLabel;
    }
	private static JTextField getMatchNodeInput()  {
		if (matchNodeField == null)  {
            matchNodeField = new JFormattedTextField(createNumberFormatter());
			matchNodeField.setName("sxJFTextFieldMatchNode");
            matchNodeField.setText(String.valueOf(getMatchFolders()));
            matchNodeField.setMaximumSize(new Dimension((int)matchNodeField.getMaximumSize().getWidth(),
            		(int) matchNodeField.getPreferredSize().getHeight()));
			matchNodeField.addFocusListener(createFocusListener());
			matchNodeField.addActionListener(createActionListener());
			// The field is already assigned, so this inner call returns at once; it may create the
			// duplicates check box if that does not exist yet.
			getMatchNodeInput().setEnabled(getDuplicatesCheck().isSelected()==true);
        }
        return matchNodeField;
    }
    private static JLabel getCpuLabel()  {
		if (cpuLabel == null)  {
            cpuLabel = new JLabel();
			cpuLabel.setName("sxJLabelCPUUtilization");
            cpuLabel.setText("Limit CPU utilization to");
        }
        return cpuLabel;
    }
	/**
	 * Built the same way as the other range-checked numeric fields, with formatter, height cap and
	 * both commit listeners.
	 */
	private static JTextField getCpuField()  {
		if (cpuField == null)  {
            cpuField = new JFormattedTextField(createNumberFormatter());
			cpuField.setName("sxJFTextFieldCPUUtilization");
            cpuField.setText(String.valueOf(getCpuLimit()));
            cpuField.setMaximumSize(new Dimension((int)cpuField.getMaximumSize().getWidth(),
            		(int) cpuField.getPreferredSize().getHeight()));
			cpuField.addFocusListener(createFocusListener());
			cpuField.addActionListener(createActionListener());
        }
        return cpuField;
    }
    private static JLabel getTimeoutLabel()  {
		if (timeoutLabel == null)  {
            timeoutLabel = new JLabel();
			timeoutLabel.setName("sxJLabelTimeOutValue");
            timeoutLabel.setText("Timeout value (in secs)");
        }
        return timeoutLabel;
    }
	private static JTextField getTimeoutField()  {
		if (timeoutField == null)  {
            timeoutField = new JFormattedTextField(createNumberFormatter());
			timeoutField.setName("sxJFTextFieldTimeOutValue");
            timeoutField.setText(String.valueOf(getTimeoutSeconds()));
            timeoutField.setMaximumSize(new Dimension((int)timeoutField.getMaximumSize().getWidth(),
            		(int) timeoutField.getPreferredSize().getHeight()));
			timeoutField.addFocusListener(createFocusListener());
			timeoutField.addActionListener(createActionListener());
        }
        return timeoutField;
    }
    private static JLabel getThreadsLabel()  {
		if (threadsLabel == null)  {
            threadsLabel = new JLabel();
			threadsLabel.setName("sxJLabelMaxNoOfThreads");
            threadsLabel.setText("Maximum number of threads");
        }
        return threadsLabel;
    }
	private static JTextField getThreadsField()  {
		if (threadsField == null)  {
            threadsField = new JFormattedTextField(createNumberFormatter());
			threadsField.setName("sxJFTextFieldMaxNoOfThreads");
            threadsField.setText(String.valueOf(getMaxThreads()));
            threadsField.setMaximumSize(new Dimension((int)threadsField.getMaximumSize().getWidth(),
            		(int) threadsField.getPreferredSize().getHeight()));
			threadsField.addFocusListener(createFocusListener());
			threadsField.addActionListener(createActionListener());
        }
        return threadsField;
    }
    private static JLabel getConnectionsLabel()  {
		if (connectionsLabel == null)  {
            connectionsLabel = new JLabel();
			connectionsLabel.setName("sxJLabelMaxNoOfConnectionsPerHost");
            connectionsLabel.setText("Maximum number of connections per host");
        }
        return connectionsLabel;
    }
	private static JTextField getConnectionsField()  {
		if (connectionsField == null)  {
            connectionsField = new JFormattedTextField(createNumberFormatter());
			connectionsField.setName("sxJFTextFieldMaxNoOfConnectionsPerHost");
            connectionsField.setText(String.valueOf(getMaxConnectionsPerHost()));
            connectionsField.setMaximumSize(new Dimension((int)connectionsField.getMaximumSize().getWidth(),
            		(int) connectionsField.getPreferredSize().getHeight()));
			connectionsField.addFocusListener(createFocusListener());
			connectionsField.addActionListener(createActionListener());
        }
        return connectionsField;
    }
    private static JLabel getStatusLabel()  {
		if (statusLabel == null)  {
            statusLabel = new JLabel();
			statusLabel.setName("sxJLabelMaxStatusSize");
            statusLabel.setText("Number of messages in status pane");
        }
        return statusLabel;
    }
	private static JTextField getStatusField()  {
		if (statusField == null)  {
            statusField = new JFormattedTextField(createNumberFormatter());
			statusField.setName("sxJFTextFieldMaxStatusSize");
            statusField.setText(String.valueOf(getMaxLines()));
            statusField.setMaximumSize(new Dimension((int)statusField.getMaximumSize().getWidth(),
            		(int) statusField.getPreferredSize().getHeight()));
			statusField.addFocusListener(createFocusListener());
			statusField.addActionListener(createActionListener());
        }
        return statusField;
    }
    private static JLabel getResultsLabel() {
		if (resultsLabel == null) {
            resultsLabel = new JLabel();
			resultsLabel.setName("JLabelNoOfResults");
            resultsLabel.setText("Number of results per Search Engine");
        }
        return resultsLabel;
    }
	private static JTextField getResultsField() {
		if (resultsField == null)  {
            resultsField = new JFormattedTextField(createNumberFormatter());
			resultsField.setName("JTextFieldNoOfResults");
            resultsField.setText(String.valueOf(getResultsPerEngine()));
            resultsField.setMaximumSize(new Dimension(
					(int) resultsField.getMaximumSize().getWidth(),
					(int) resultsField.getPreferredSize().getHeight()));
			resultsField.addFocusListener(createFocusListener());
			resultsField.addActionListener(createActionListener());
        }
        return resultsField;
    }
    static JCheckBox getUpdatesCheck()  {
		if (updatesCheck == null)  {
            updatesCheck = Dialogs.createCheckBox("Do automatic Updates",
                    isAutoUpdate(),"sxJCheckBoxUpdates");
			// The check box and the update label, days field and days label all start disabled,
			// and this getter creates those three as a side effect.
			updatesCheck.setEnabled(false);
			getUpdateLabel().setEnabled(false);
			getUpdateDaysField().setEnabled(false);
			getUpdateDaysLabel().setEnabled(false);
			updatesCheck.addActionListener(new java.awt.event.ActionListener() {
				@Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
					// One selection state drives both the stored flag and the enabled state of the
					// three interval controls.
					Settings.setAutoUpdate(getUpdatesCheck().isSelected()==true);
					getUpdateLabel().setEnabled(getUpdatesCheck().isSelected()==true);
					getUpdateDaysField().setEnabled(getUpdatesCheck().isSelected()==true);
					getUpdateDaysLabel().setEnabled(getUpdatesCheck().isSelected()==true);
                }
			});
        }
        return updatesCheck;
    }
    private static JCheckBox getShutdownPromptCheck()  {
		if (shutdownPromptCheck == null) {
            // Stores the prompt flag on each click; no restart notice is shown.
            shutdownPromptCheck = Dialogs.createCheckBox("Prompt for \"System Shutdown\" at start of search",
            		isPromptEnabled(),"sxJCheckBoxShutdownPrompt");
			shutdownPromptCheck.addActionListener(new ActionListener()  {
				@Override
                public void actionPerformed(ActionEvent e)  {
					Settings.setPromptEnabled(getShutdownPromptCheck().isSelected()==true);
				}
			});
        }
        return shutdownPromptCheck;
    }
    private static JCheckBox getDeadLinksCheck()  {
		if (deadLinksCheck == null) {
            deadLinksCheck = Dialogs.createCheckBox("Remove dead URLs (try cache)",
					isRemoveDeadUrls(), "JCheckBoxDeadMovedLinks");
			deadLinksCheck.addActionListener(new ActionListener()  {
				@Override
                public void actionPerformed(ActionEvent e)  {
					Settings.setRemoveDeadUrls(getDeadLinksCheck().isSelected()==true);
				}
			});
        }
        return deadLinksCheck;
    }
    private static JCheckBox getDuplicatesCheck()  {
		if (duplicatesCheck == null) {
            duplicatesCheck = Dialogs.createCheckBox("Remove duplicate URLs - match last",
					isRemoveDuplicates(), "JCheckBoxDuplicates");
			duplicatesCheck.addActionListener(new java.awt.event.ActionListener()  {
				@Override
                public void actionPerformed(java.awt.event.ActionEvent e)  {
					// Stores the flag, then swaps the match-folder text between the stored count
					// and "0" and enables the field only when checked.
					Settings.setRemoveDuplicates(getDuplicatesCheck().isSelected()==true);
					if (getDuplicatesCheck().isSelected()==true)
						getMatchNodeInput().setText(String.valueOf(Settings.getMatchFolders()));
					else
						getMatchNodeInput().setText("0");
					getMatchNodeInput().setEnabled(getDuplicatesCheck().isSelected()==true);
				}
			});
        }
        return duplicatesCheck;
    }
    private static JCheckBox getDownloadImagesCheck()  {
		if (downloadImagesCheck == null) {
            downloadImagesCheck = Dialogs.createCheckBox("Download images",
            		isDownloadImages(), "JCheckBoxDownloadImages");
			downloadImagesCheck.addActionListener(new ActionListener()  {
				@Override
                public void actionPerformed(ActionEvent e)  {
					Settings.setDownloadImages(getDownloadImagesCheck().isSelected()==true);
				}
			});
        }
        return downloadImagesCheck;
    }
    private static JCheckBox getJavaSecurityCheck()  {
		if (javaSecurityCheck == null) {
            javaSecurityCheck = Dialogs.createCheckBox("Enable Java security",
            		isSandboxed(), "sxJCheckBoxUseJavaSecurity");
			javaSecurityCheck.addActionListener(new ActionListener()  {
				@Override
                public void actionPerformed(ActionEvent e)  {
					// Stores the sandbox flag and warns that it applies only after a restart.
					Settings.setSandboxed(getJavaSecurityCheck().isSelected()==true);
							showRestartNotice();
				}
			});
        }
        return javaSecurityCheck;
    }
	private static void showRestartNotice()  {
		// Shared by the proxy and Java-security toggles.
		Dialogs.showInfo("This change will become effective after "+productName+" is restarted");
	}
    private static JCheckBox getVerboseCheck()  {
		if (verboseCheck == null)  {
            verboseCheck = Dialogs.createCheckBox("Enable detailed messages",
					isDetailedMessages(), "sxJCheckBoxVerboseMessages");
			verboseCheck.addActionListener(new ActionListener()  {
				@Override
                public void actionPerformed(ActionEvent e)  {
					Settings.setDetailedMessages(getVerboseCheck().isSelected()==true);
				}
			});
        }
        return verboseCheck;
    }
	/**
	 * Builds the preferences panel.
	 *```````````````````````````````````````
	 */
	public static JPanel getPreferencesPanel()  {
		// Built on the first call only; later calls return the same panel. A widget getter called
		// again here returns the already created component.
		if (preferencesPanel==null)  {
			// An exception while building is passed to printException, and the partly filled panel
			// is still kept and returned.
			try  {
				preferencesPanel = Dialogs.createPaddedPanel();
				preferencesPanel.setName("JPanelPreferences");
				preferencesPanel.setLayout(new BoxLayout(preferencesPanel, BoxLayout.PAGE_AXIS));
				// master panel
				JPanel masterPanel = new JPanel() {
					public Insets insets = new Insets(0, 0, 0, 0);

					@Override
					public Insets getInsets() {
						return insets;
					}
				};
				JPanel innerPanel = null;
				JPanel newPanel = null;
				// row counts passed to the spring layouts
				int searchRows = 0;
				int browserRows = 0;
				int proxyRows = 0;
				int innerRows = 0;
				int masterRows = 0;
				masterPanel.setLayout(new SpringLayout());
				preferencesPanel.add(masterPanel);
				// box layout manager for rows
				innerPanel = new JPanel();
				innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
				innerPanel.setBorder(BorderFactory.createTitledBorder(
						"Search Options"));
				innerPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
				// The first column is the titled Search Options box stacked vertically; masterRows
				// counts the columns.
				masterPanel.add(innerPanel);
				masterRows++;
				// ------------------------------------
				// Search Options
				// ------------------------------------
				innerPanel.add(getDeadLinksCheck(), getDeadLinksCheck().getName());
						innerPanel.add(getShutdownPromptCheck(), getShutdownPromptCheck().getName());
				innerPanel.add(getDownloadImagesCheck(), getDownloadImagesCheck().getName());
				// Duplicates subpanel
				newPanel = new JPanel();
							// The duplicates check box, match-folder field and "folders" label
							// form a one-row, three-column grid with zero padding.
							newPanel.setLayout(new SpringLayout());
                innerPanel.add(newPanel);
				newPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
				newPanel.add(getDuplicatesCheck(), getDuplicatesCheck().getName());
				newPanel.add(getMatchNodeInput(), getMatchNodeInput().getName());
				newPanel.add(getMatchNodeLabel(), getMatchNodeLabel().getName());
				LayoutUtils.makeCompactGridPadded(newPanel, 1, 3,0);
				// limits subpanel
				newPanel = new JPanel();
				newPanel.setLayout(new SpringLayout());
                innerPanel.add(newPanel);
				newPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
				// Label and field pairs go into a two-column grid; each pair raises searchRows.
				newPanel.add(getResultsLabel(), getResultsLabel().getName());
				newPanel.add(getResultsField(), getResultsField().getName());
				searchRows++;
				newPanel.add(getCpuLabel(), getCpuLabel().getName());
				newPanel.add(getCpuField(), getCpuField().getName());
				searchRows++;
				newPanel.add(getTimeoutLabel(), getTimeoutLabel().getName());
				newPanel.add(getTimeoutField(), getTimeoutField().getName());
				searchRows++;
				newPanel.add(getThreadsLabel(), getThreadsLabel().getName());
				newPanel.add(getThreadsField(), getThreadsField().getName());
				searchRows++;
				newPanel.add(getConnectionsLabel(), getConnectionsLabel().getName());
				newPanel.add(getConnectionsField(), getConnectionsField().getName());
				searchRows++;
				newPanel.add(getStatusLabel(), getStatusLabel().getName());
				newPanel.add(getStatusField(), getStatusField().getName());
				searchRows++;
				// Six pairs were added, so this is a 6 by 2 grid.
				LayoutUtils.makeCompactGridDefault(newPanel, searchRows, 2);
        		// last of search options
				innerPanel.add(getVerboseCheck(), getVerboseCheck().getName());
				innerPanel.add(getJavaSecurityCheck(), getJavaSecurityCheck().getName());
				// second column
				innerPanel = new JPanel() {
					public Insets insets = new Insets(0, 0, 0, 0);

					@Override
					public Insets getInsets() {
						return insets;
					}
				};
				innerPanel.setLayout(new SpringLayout());
				masterPanel.add(innerPanel);
				masterRows++;
				// ------------------------------------
				// Browser Settings
				// ------------------------------------
				JPanel browserPanel = new JPanel();
				browserPanel.setBorder(BorderFactory.createTitledBorder("Browser Settings"));
				browserPanel.setLayout(new SpringLayout());
				browserPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
				// Creates both radio buttons and groups them before either is added to the panel.
				getBrowserGroup();
				browserPanel.add(getSingleWindowButton(), getSingleWindowButton().getName());
				browserRows++;
				browserPanel.add(getMultipleWindowsButton(), getMultipleWindowsButton().getName());
				browserRows++;
				// numeric browsers
				newPanel = new JPanel() {
					public Insets insets = new Insets(0, 0, 0, 0);

					@Override
					public Insets getInsets() {
						return insets;
					}
				};
				newPanel.setLayout(new SpringLayout());
				newPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
				newPanel.add(getBrowserCountLabel(), getBrowserCountLabel().getName());
				newPanel.add(getBrowserCountField(), getBrowserCountField().getName());
				// Puts the count label and field side by side as a one-row, two-column grid nested
				// inside the browser box.
				LayoutUtils.makeCompactGridDefault(newPanel, 1, 2);
				browserPanel.add(newPanel);
				browserRows++;
				// Two radio buttons and the count subpanel give 3 rows by 1 column.
				LayoutUtils.makeCompactGridDefault(browserPanel, browserRows, 1);
				innerPanel.add(browserPanel);
				innerRows++;
				// ------------------------------------
				// Proxy Settings
				// ------------------------------------
				JPanel proxyPanel = new JPanel();
				proxyPanel.setBorder(BorderFactory.createTitledBorder(
						"Proxy Settings"));
				proxyPanel.setLayout(new SpringLayout());
				proxyPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
				proxyPanel.add(getProxyCheck(), getProxyCheck().getName());
				// The glue fills the second cell of the check-box row, so every proxy row has two
				// children.
				proxyPanel.add(Box.createHorizontalGlue());
				proxyRows++;
				proxyPanel.add(getProxyHostLabel(), getProxyHostLabel().getName());
				proxyPanel.add(getProxyHostField(), getProxyHostField().getName());
				proxyRows++;
				proxyPanel.add(getProxyPortLabel(), getProxyPortLabel().getName());
				proxyPanel.add(getProxyPortField(), getProxyPortField().getName());
				proxyRows++;
				// Runs only after the proxy and browser-count widgets have been created, because
				// both helpers read those fields directly.
				setProxyEnabled(isUseProxy());
				if (getBrowserMode()==0)
					setBrowserCountEnabled(false);
				else
					setBrowserCountEnabled(true);

				// Three rows (check box, host, port) by two columns.
				LayoutUtils.makeCompactGridDefault(proxyPanel, proxyRows, 2);
				innerPanel.add(proxyPanel);
				innerRows++;
				// ------------------------------------
				// Updates
				// ------------------------------------
				JPanel updatesPanel = new JPanel();
				updatesPanel.setBorder(BorderFactory.createTitledBorder("Updates"));
				updatesPanel.setLayout(new BoxLayout(updatesPanel, BoxLayout.Y_AXIS));
				updatesPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
				updatesPanel.setEnabled(false);
				updatesPanel.add(getUpdatesCheck(), getUpdatesCheck().getName());
				getUpdatesCheck().setAlignmentX(Component.LEFT_ALIGNMENT);
				// update interval line
				newPanel = new JPanel();
							newPanel.setLayout(new SpringLayout());
                updatesPanel.add(newPanel);
				newPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
				newPanel.add(getUpdateLabel(), getUpdateLabel().getName());
				newPanel.add(getUpdateDaysField(), getUpdateDaysField().getName());
				newPanel.add(getUpdateDaysLabel(), getUpdateDaysLabel().getName());
				// The interval line shows label, days field and "days" in one row of three cells.
				LayoutUtils.makeCompactGridDefault(newPanel, 1, 3);
				// updates button panel
				newPanel = new JPanel();
				newPanel.setLayout(new SpringLayout());
                updatesPanel.add(newPanel);
				newPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
				// The glue takes the first cell of a one-row, two-column grid, pushing the update
				// button into the second cell.
				newPanel.add(Box.createHorizontalGlue());
				newPanel.add(getUpdateNowButton(), getUpdateNowButton().getName());
				LayoutUtils.makeCompactGridDefault(newPanel, 1, 2);

				innerPanel.add(updatesPanel);
				innerRows++;
				LayoutUtils.makeCompactGridDefault(innerPanel, innerRows, 1);

				// Lays out the two column panels side by side as one row with masterRows columns.
				LayoutUtils.makeCompactGridDefault(masterPanel, 1, masterRows);

				// add button to bottom of outer preferences
				innerPanel = new JPanel();
				preferencesPanel.add(innerPanel);
				innerPanel.add(getRestoreDefaultsButton(), getRestoreDefaultsButton().getName());

				}  catch (Exception e)  {
					printException(e);
				}
				// Runs whether or not building succeeded, so the help id is attached to whatever
				// panel was built.
				Dialogs.setHelpId(preferencesPanel, preferencesKey);
        }
        return preferencesPanel;
    }
    /**
     * Creates and styles a NumberFormatter object.
     *```````````````````````````````````````````````````
     */
    public static NumberFormatter createNumberFormatter()  {
		// Builds an integer formatter from the default locale's integer format.
		NumberFormat intFormat = NumberFormat.getIntegerInstance();
    	NumberFormatter formatter = new NumberFormatter(intFormat);
        // Edits that the formatter would reject are blocked while typing.
        formatter.setAllowsInvalid(false);
        // Clears the format given to the constructor once the formatter has been created, before
        // it is returned.
        formatter.setFormat(null);
        return formatter;
    }

}
