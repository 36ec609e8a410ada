package app.fiscal.ui;

import eu.ralsaren.pantheonra.enums.FiscalCounterType;
import eu.ralsaren.pantheonra.R;
import app.config.AppSettings;
import db.DbSession;
import app.money.BillingException;
import app.money.NumberCounter;

import android.app.Activity;
import android.database.Cursor;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Drives the fiscal counter screen: a radio group for 2025 plus one row per year in yearList.
 * Changes are written to AppSettings as soon as they happen, and saveAll writes them again on
 * pause.
 */
public class FiscalCounterHelper {
	private Activity activity;
	private View rootView;
	private Fragment fragment;
	/**
	 * Mirrors the years shown as rows. It must stay sorted ascending, because the add button takes
	 * the last element as the highest year. Example: [2025, 2027] gives 2028 next.
	 */
	private List<Integer> years = new ArrayList<>();
	private TextWatcher startInputWatcher;

	private void addYearRow(final ViewGroup yearList, final int year) {
		final LinearLayout row = new LinearLayout(activity);
		row.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rowLp.setMargins(0, 8, 0, 8);
		row.setLayoutParams(rowLp);
		row.setPadding(12, 16, 12, 16);
		row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setBackgroundResource(android.R.drawable.dialog_holo_light_frame);
		
		// Year label
		TextView yearLabel = new TextView(activity);
		yearLabel.setText(String.valueOf(year));
		LinearLayout.LayoutParams yearLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.7f);
		yearLp.setMargins(0, 0, 8, 0);
		yearLabel.setLayoutParams(yearLp);
		yearLabel.setPadding(12, 12, 12, 12);
		yearLabel.setTextSize(20);
        yearLabel.setTypeface(null, android.graphics.Typeface.BOLD);
        yearLabel.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
		row.addView(yearLabel);
		
		// Spinner for type
        final Spinner spinner = new Spinner(activity);
		LinearLayout.LayoutParams spinnerLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.5f);
		spinnerLp.setMargins(8, 0, 8, 0);
		spinner.setLayoutParams(spinnerLp);
		
		// Labels come from string resources looked up by name at runtime. An id of 0 or a missing
		// resource falls back to getName, so the spinner never shows a blank for a non-null
		// mode.
		ArrayAdapter<FiscalCounterType> adapter = new ArrayAdapter<FiscalCounterType>(activity, android.R.layout.simple_spinner_item, FiscalCounterType.values()) {
			private String label(FiscalCounterType mode) {
				if (mode == null) return "";
				android.content.res.Resources r = activity.getResources();
				String resKey = null;
				switch (mode) {
					case YEARLY: resKey = "enum_fiscalcountertype_yearly"; break;
					case CONTINUE: resKey = "enum_fiscalcountertype_continue"; break;
					case START_NUMBER: resKey = "enum_fiscalcountertype_startnumber"; break;
				}
				if (resKey != null) {
					int id = r.getIdentifier(resKey, "string", activity.getPackageName());
					if (id != 0) {
						try { return activity.getString(id); } catch (android.content.res.Resources.NotFoundException ignored) { }
					}
				}
				return mode.getName();
			}
			@Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View v = super.getDropDownView(position, convertView, parent);
				TextView tv = v.findViewById(android.R.id.text1);
				if (tv != null) tv.setText(label(getItem(position)));
				return v;
			}
			@Override public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				TextView tv = v.findViewById(android.R.id.text1);
				if (tv != null) tv.setText(label(getItem(position)));
				return v;
			}
		};
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		// Set current type
		FiscalCounterType currentType = AppSettings.getFiscalCounterType(year);
        // The selection is set before the listener is attached, so this initial value is not saved
        // from here.
        spinner.setSelection(findTypeIndex(currentType));
        
        		row.addView(spinner);
		
		// EditText for start value (visible only if START_NUMBER)
		final EditText inputStart = new EditText(activity);
		LinearLayout.LayoutParams inputLp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f);
		inputLp.setMargins(8, 0, 8, 0);
		inputStart.setLayoutParams(inputLp);
		inputStart.setInputType(InputType.TYPE_CLASS_NUMBER);
		inputStart.setHint("0");
		inputStart.setPadding(16, 16, 16, 16);
		inputStart.setTextSize(20);
		inputStart.setTypeface(null, android.graphics.Typeface.BOLD);
		inputStart.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
		inputStart.setMinHeight((int)(56 * activity.getResources().getDisplayMetrics().density));
		inputStart.setBackgroundResource(android.R.drawable.edit_text);
		
		// Filtro per limitare a 10 caratteri numerici
		inputStart.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10)});
		
		inputStart.setTag(year); // Store year in tag
		if (currentType == FiscalCounterType.START_NUMBER) {
			Long startValue = AppSettings.getFiscalCounterStart(year);
			if (startValue != null) {
				inputStart.setText(String.valueOf(startValue));
			}
			inputStart.setVisibility(View.VISIBLE);
		} else {
			inputStart.setVisibility(View.GONE);
		}
		
		// Delete button
		final Button deleteButton = new Button(activity);
		deleteButton.setText("X");
		LinearLayout.LayoutParams deleteLp = new LinearLayout.LayoutParams(
				(int)(48 * activity.getResources().getDisplayMetrics().density),
				(int)(48 * activity.getResources().getDisplayMetrics().density));
		deleteLp.setMargins(8, 0, 0, 0);
		deleteButton.setLayoutParams(deleteLp);
		deleteButton.setTextSize(16);
		deleteButton.setPadding(0, 0, 0, 0);
        
        		// Aggiorna lo stato della riga (enabled/disabled)
        Spinner finalSpinner = spinner;
		// Applies the locked or unlocked state before any listener exists, so the row opens with
		// the right controls enabled.
		updateRowState(row, year, finalSpinner, inputStart, deleteButton);
		
        // Listener per cambio tipo
		spinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // Se l'anno è chiuso, fallo tornare al valore salvato
                if (AppSettings.isYearValid(year)) {
                    FiscalCounterType savedType = AppSettings.getFiscalCounterType(year);
                    finalSpinner.setSelection(findTypeIndex(savedType));
                    updateRowState(row, year, finalSpinner, inputStart, deleteButton);
                    return;
                }

				// The type is saved here, before counters are initialised for CONTINUE and
				// START_NUMBER. A BillingException from initCounters is shown, and the new type
				// stays saved.
				FiscalCounterType selectedType = (FiscalCounterType) parent.getItemAtPosition(position);
        inputStart.setVisibility(selectedType == FiscalCounterType.START_NUMBER ? View.VISIBLE : View.GONE);
				
				// Salva immediatamente il nuovo tipo
                AppSettings.setFiscalCounterType(year, selectedType, true);

                // Inizializza i contatori per l'anno
                if (selectedType == FiscalCounterType.START_NUMBER || selectedType == FiscalCounterType.CONTINUE) {
                    try { NumberCounter.initCounters(year); } catch (BillingException e) { app.util.ViewHelper.showShortMessageCopy(e.getMessage()); }
                }
				
				// Aggiorna lo stato del render dopo il cambio tipo
                		updateRowState(row, year, finalSpinner, inputStart, deleteButton);
				
				// Aggiorna visibilità avviso se necessario
				updateWarningVisibility();
			}
			
			@Override
			public void onNothingSelected(android.widget.AdapterView<?> parent) {
				// Non fare nulla
			}
		});
		
		// Listener per perdita focus EditText
		inputStart.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
        // Saves only when focus leaves and the year is unlocked. A locked year keeps its stored
        // start untouched.
        if (!hasFocus && !AppSettings.isYearValid(year)) {
					saveCounterValue((EditText) v, year);
					
					// Aggiorna lo stato del render dopo la modifica
					updateRowState(row, year, spinner, inputStart, deleteButton);
				}
			}
		});
		
		// Listener per modifiche in tempo reale dell'EditText
		inputStart.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Salva il valore solo se l'anno non e' chiuso
				if (!inputStart.hasFocus() && !AppSettings.isYearValid(year)) {
					// Runs on every edit made while the field has no focus, including the setText
					// calls that saveCounterValue makes when it restores a value. Typed values are
					// saved when the focus leaves.
					saveCounterValue(inputStart, year);
				}
				
				// Aggiorna lo stato del render dopo la modifica
				updateRowState(row, year, spinner, inputStart, deleteButton);
			}
		});
		
		row.addView(inputStart);
		
		// Listener per il pulsante elimina
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
        public void onClick(View v) {
            // Non consentire l'eliminazione di anni chiusi
            if (AppSettings.isYearValid(year)) {
                // Counters are deleted before the settings. If deleteCounters fails, the message
                // is shown and the settings, the list entry and the row all stay.
                app.util.ViewHelper.showShortMessageCopy(activity.getString(R.string.msg_fiscalcounter_year_locked));
                return;
            }

            // Elimina i contatori del database
            try { NumberCounter.deleteCounters(year); } catch (BillingException e) { app.util.ViewHelper.showShortMessageCopy(e.getMessage()); return; }
            
            // Elimina le impostazioni dell'anno
            AppSettings.clearFiscalCounters(year, true);
            
            // Rimuovi l'anno dalla lista memoria
            years.remove(Integer.valueOf(year));
            
            // Rimuovi la riga
            yearList.removeView(row);
            
            // Aggiorna visibilita avviso
            updateWarningVisibility();
        }
		});
		row.addView(deleteButton);
		
		yearList.addView(row);
	}
	
	/**
	 * Returns the position in FiscalCounterType.values(), which is also the adapter order. Null or an
	 * unmatched mode maps to position 0.
	 */
	private int findTypeIndex(FiscalCounterType type) {
		if (type == null) return 0;
		FiscalCounterType[] types = FiscalCounterType.values();
		for (int i = 0; i < types.length; i++) {
			if (types[i] == type) return i;
		}
		return 0;
	}

    /**
     * A locked year disables the spinner, the input and the delete button, and the button is
     * dimmed to half opacity.
     */
    private void updateRowState(LinearLayout layout, int year, Spinner spinner, EditText input, Button delete) {
		boolean locked = AppSettings.isYearValid(year);
		spinner.setEnabled(!locked);
		input.setEnabled(!locked);
		delete.setEnabled(!locked);
		
		if (locked) {
			delete.setAlpha(0.5f);
		} else {
			delete.setAlpha(1.0f);
		}
	}
	
	/**
	 * Rules for the start value. On a locked year, the stored start is shown again, or empty when
	 * it is null or at most 0. Empty text clears the start to null. Non-numeric text is not saved.
	 * A value below the year's highest counter is rejected and the last stored start is restored.
	 * Example: with a maximum of 120, 119 is refused and 120 is accepted. A maximum that is null
	 * or at most 0 sets no lower bound.
	 */
	private void saveCounterValue(EditText input, int year) {
		if (input == null) return;
		
		// Non salvare se l'anno e' chiuso
		if (AppSettings.isYearValid(year)) {
			// Assicurati che mostri l'ultimo valore valido
			Long startValue = AppSettings.getFiscalCounterStart(year);
			if (startValue != null && startValue > 0) {
				input.setText(String.valueOf(startValue));
			} else {
				input.setText("");
			}
			return;
		}
		
		String text = input.getText().toString();
		if (!TextUtils.isEmpty(text)) {
			try {
				long value = Long.parseLong(text);
				
				// Validazione: non si puo scendere sotto il valore massimo dei contatori
				try {
					Long maxAllowed = NumberCounter.getMaxCounter(year);
					if (maxAllowed != null && maxAllowed > 0 && value < maxAllowed) {
						// Mostra il messaggio di avviso
						app.util.ViewHelper.showShortMessageCopy(activity.getString(R.string.msg_fiscalcounter_al_regolarita, value, maxAllowed, year));
						
						// Ripristina l'ultimo valore valido
						Long lastValid = AppSettings.getFiscalCounterStart(year);
						if (lastValid != null && lastValid > 0) {
							input.setText(String.valueOf(lastValid));
						} else {
							input.setText("");
						}
						return;
					}
				} catch (BillingException e) {
					app.util.ViewHelper.showShortMessageCopy(e.getMessage());
					// Ripristina l'ultimo valore valido
					Long lastValid = AppSettings.getFiscalCounterStart(year);
					if (lastValid != null && lastValid > 0) {
						input.setText(String.valueOf(lastValid));
					} else {
						input.setText("");
					}
					return;
				}
				
				// The start is stored first. Counters are reinitialised only when the year's saved
				// type is START_NUMBER.
				AppSettings.setFiscalCounterStart(year, value, true);
				// Se l'utente ha scelto START_NUMBER, reinizializza i contatori per l'anno
				if (AppSettings.getFiscalCounterType(year) == FiscalCounterType.START_NUMBER) {
					try { NumberCounter.initCounters(year); } catch (BillingException ignored) { }
				}
			} catch (NumberFormatException e) {
				// Valore non valido, non salvare
			} 
		} else {
			AppSettings.setFiscalCounterStart(year, null, true);
		}
	}

	/**
	 * Appends the year after the last one listed, or 2025 when the list is empty. The new year is
	 * saved as YEARLY, and its counters are initialised before the row is built.
	 */
	private void setupAddYearButton() {
		Button addYearButton = rootView.findViewById(R.id.addYearButton);
		if (addYearButton == null) return;
		addYearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ViewGroup yearList = rootView.findViewById(R.id.yearList);
				if (yearList == null) return;
				
				// Trova l'anno successivo
				int nextYear = 2025;
				if (!years.isEmpty()) {
					nextYear = years.get(years.size() - 1) + 1;
				}
				
				// Keeps a second press from adding a duplicate year or row.
				if (!years.contains(nextYear)) {
					years.add(nextYear);
					AppSettings.setFiscalCounterType(nextYear, FiscalCounterType.YEARLY, true);

                    // Inizializza i contatori per il nuovo anno
                    try { NumberCounter.initCounters(nextYear); } catch (BillingException e) { app.util.ViewHelper.showShortMessageCopy(e.getMessage()); }

                    addYearRow(yearList, nextYear);
					
					// Aggiorna visibilita avviso
					updateWarningVisibility();
				}
			}
		});
	}

	/**
	 * Year 2025 also has a row in yearList, because loadYearRows always includes it. Both this
	 * group and that row write 2025's type.
	 */
	private void setupTypeRadios() {
        RadioGroup typeGroup = rootView.findViewById(R.id.typeGroup);
		if (typeGroup == null) return;
		
		// Verifica se l'anno 2025 e' chiuso
        boolean locked2025 = AppSettings.isYearValid(2025);
		
		// Carica il tipo salvato per il 2025, default YEARLY
        FiscalCounterType savedType = AppSettings.getFiscalCounterType(2025);
        if (savedType == null) savedType = FiscalCounterType.YEARLY;

        RadioButton yearlyRadio = rootView.findViewById(R.id.radioYearly);
        RadioButton continueRadio = rootView.findViewById(R.id.radioContinue);
        RadioButton startRadio = rootView.findViewById(R.id.radioStartnumber);

        // Imposta il radio button corretto
        if (savedType == FiscalCounterType.YEARLY) {
            yearlyRadio.setChecked(true);
        } else if (savedType == FiscalCounterType.CONTINUE) {
            continueRadio.setChecked(true);
        } else if (savedType == FiscalCounterType.START_NUMBER) {
            startRadio.setChecked(true);
        }
		
		// Disabilita i radio button se l'anno e' chiuso
		if (locked2025) {
			yearlyRadio.setEnabled(false);
			continueRadio.setEnabled(false);
			startRadio.setEnabled(false);
		} else {
			yearlyRadio.setEnabled(true);
			continueRadio.setEnabled(true);
			startRadio.setEnabled(true);
		}
		
		// Mostra/nascondi l'input per il numero iniziale
        setStartNumberVisible(savedType == FiscalCounterType.START_NUMBER);
		
        // Listener per cambio tipo
		typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Se l'anno e' chiuso, non permettere modifiche
				if (AppSettings.isYearValid(2025)) {
					// Ripristina il radio button originario
					FiscalCounterType currentType = AppSettings.getFiscalCounterType(2025);
                    if (currentType == FiscalCounterType.YEARLY) {
						yearlyRadio.setChecked(true);
                    } else if (currentType == FiscalCounterType.CONTINUE) {
						continueRadio.setChecked(true);
                    } else if (currentType == FiscalCounterType.START_NUMBER) {
						startRadio.setChecked(true);
					}
					return;
				}

                // Any other checked id, including -1 when nothing is checked, is saved as YEARLY.
                FiscalCounterType selectedType = FiscalCounterType.YEARLY;
                if (checkedId == R.id.radioContinue) selectedType = FiscalCounterType.CONTINUE;
                else if (checkedId == R.id.radioStartnumber) selectedType = FiscalCounterType.START_NUMBER;
                setStartNumberVisible(selectedType == FiscalCounterType.START_NUMBER);
				
				// Salva immediatamente il nuovo tipo
                AppSettings.setFiscalCounterType(2025, selectedType, true);
                loadYearRows();

                // Inizializza i contatori se previsto
                if (selectedType == FiscalCounterType.START_NUMBER || selectedType == FiscalCounterType.CONTINUE) {
                    try { NumberCounter.initCounters(2025); } catch (BillingException e) { app.util.ViewHelper.showShortMessageCopy(e.getMessage()); }
                }
				
				// Aggiorna lo stato degli altri controlli se necessario
				boolean isLocked = AppSettings.isYearValid(2025);
				yearlyRadio.setEnabled(!isLocked);
				continueRadio.setEnabled(!isLocked);
				startRadio.setEnabled(!isLocked);
				
				// Aggiorna anche l'EditText
				final EditText startInput = rootView.findViewById(R.id.inputStartNumber);
				if (startInput != null) {
					startInput.setEnabled(!isLocked);
				}
				
				// Aggiorna visibilita avviso
				updateWarningVisibility();
			}
		});
	}

	/**
	 * Rebuilds the rows from scratch out of configuration names ending in a year. Example:
	 * "fiscal_counter_start_2027" adds 2027. Suffixes that are not numbers, and years outside
	 * 2025–2100, are skipped. 2025 is always present and the result is sorted.
	 */
	private void loadYearRows() {
		final ViewGroup yearList = rootView.findViewById(R.id.yearList);
		if (yearList == null) return;
		yearList.removeAllViews();
		years.clear();
		
		// Includi sempre il 2025
		if (!years.contains(2025)) {
			years.add(2025);
		}
		
		// Scansiona i parametri salvati per trovare altri anni
		java.util.Set<Integer> yearSet = new java.util.HashSet<>();
		
        		// Esegui direttamente la query SQL per trovare tutti gli anni
		Cursor cursor = DbSession.getDatabase().rawQuery(
				"SELECT name FROM tRA_ComConfiguration WHERE (name LIKE 'fiscal_counter_type_%' OR name LIKE 'fiscal_counter_start_%')", 
				null);
		// The cursor is closed even if row processing throws.
		try {
			while (cursor.moveToNext()) {
				String name = cursor.getString(0);
				if (name != null) {
					try {
						String yearStr = null;
                        if (name.startsWith("fiscal_counter_type_")) {
                            yearStr = name.substring("fiscal_counter_type_".length());
                        } else if (name.startsWith("fiscal_counter_start_")) {
                            yearStr = name.substring("fiscal_counter_start_".length());
                        }
						if (yearStr != null) {
							int year = Integer.parseInt(yearStr);
							// Accetta solo anni validi (dal 2025 al 2100)
							// Il 2025 e' gia nella lista e viene sempre mostrato all'inizio
							if (year >= 2025 && year <= 2100) {
								yearSet.add(year);
							}
						}
					} catch (NumberFormatException e) {
						// Ignora nomi non validi
					}
				}
			}
		} finally {
			cursor.close();
		}
		
		// Aggiungi gli anni trovati alla lista
		for (int year : yearSet) {
			if (!years.contains(year)) {
				years.add(year);
			}
		}
		
		// Ordina gli anni
		Collections.sort(years);
		
		// Aggiungi le righe per ogni anno
		for (int year : years) {
			addYearRow(yearList, year);
		}
		
		// Aggiorna visibilita avviso
		updateWarningVisibility();
	}
	
	/**
	 * The warning shows when any listed year, or 2025, is locked.
	 */
	private void updateWarningVisibility() {
		TextView warningText = rootView.findViewById(R.id.warningText);
		if (warningText == null) return;
		
		// Controlla se ci sono anni fiscali bloccati
		boolean hasLockedYears = false;
		for (int year : years) {
			if (AppSettings.isYearValid(year)) {
				hasLockedYears = true;
				break;
			}
		}
		
		// Controlla anche il 2025
		if (!hasLockedYears && AppSettings.isYearValid(2025)) {
			hasLockedYears = true;
		}
		
		if (hasLockedYears) {
			warningText.setVisibility(View.VISIBLE);
			warningText.setText(activity.getString(R.string.dialog_fiscaldialog_warn));
		} else {
			warningText.setVisibility(View.GONE);
		}
	}

    private void setStartNumberVisible(boolean visible) {
		View startNumberRow = rootView.findViewById(R.id.startNumberRow);
		if (startNumberRow != null) {
			startNumberRow.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
			
		// Se viene mostrato, carica il valore salvato
		if (visible) {
			final EditText startInput = rootView.findViewById(R.id.inputStartNumber);
			if (startInput != null) {
				Long startValue = AppSettings.getFiscalCounterStart(2025);
				if (startValue != null && startValue > 0) {
					startInput.setText(String.valueOf(startValue));
				} else {
					startInput.setText("");
				}
				
				// Disabilita l'EditText se l'anno è chiuso
				boolean isLocked = AppSettings.isYearValid(2025);
				startInput.setEnabled(!isLocked);
				
				// Aggiungi un listener per salvare il valore quando perde il focus
				startInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (!hasFocus && !AppSettings.isYearValid(2025)) {
							saveCounterValue((android.widget.EditText) v, 2025);
							
							// Aggiorna anche il resto del filtro con lo stato dell'anno 2025
							boolean isLocked = AppSettings.isYearValid(2025);
							android.widget.RadioButton yearlyRadio = rootView.findViewById(R.id.radioYearly);
							android.widget.RadioButton continueRadio = rootView.findViewById(R.id.radioContinue);
							android.widget.RadioButton startRadio = rootView.findViewById(R.id.radioStartnumber);
							if (yearlyRadio != null) yearlyRadio.setEnabled(!isLocked);
							if (continueRadio != null) continueRadio.setEnabled(!isLocked);
							if (startRadio != null) startRadio.setEnabled(!isLocked);
							startInput.setEnabled(!isLocked);
							
							// Aggiorna visibilità avviso
							updateWarningVisibility();
						}
					}
				});
				
				// Aggiungi anche un TextWatcher per salvare il valore mentre viene digitato. The one
				// added by an earlier call is removed first, so only one watcher saves.
				if (startInputWatcher != null) {
					startInput.removeTextChangedListener(startInputWatcher);
				}
				startInputWatcher = new android.text.TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}
					
					@Override
					public void afterTextChanged(android.text.Editable s) {
						// Salva il valore solo se l'anno non è chiuso. Typed values are saved when the
						// focus leaves.
						if (!startInput.hasFocus() && !AppSettings.isYearValid(2025)) {
							saveCounterValue(startInput, 2025);
							
							// Aggiorna anche il resto del filtro con lo stato dell'anno 2025
							boolean isLocked = AppSettings.isYearValid(2025);
							android.widget.RadioButton yearlyRadio = rootView.findViewById(R.id.radioYearly);
							android.widget.RadioButton continueRadio = rootView.findViewById(R.id.radioContinue);
							android.widget.RadioButton startRadio = rootView.findViewById(R.id.radioStartnumber);
							if (yearlyRadio != null) yearlyRadio.setEnabled(!isLocked);
							if (continueRadio != null) continueRadio.setEnabled(!isLocked);
							if (startRadio != null) startRadio.setEnabled(!isLocked);
							startInput.setEnabled(!isLocked);
							
							// Aggiorna visibilità avviso
							updateWarningVisibility();
						}
					}
				};
				startInput.addTextChangedListener(startInputWatcher);
			}
		}
	}

	/**
	 * rootView and activity must be set first, because every setup method reads them. The radios
	 * are set up before the rows, and the add button after them.
	 */
	public void bind(Fragment frag, View rootView) {
		this.rootView = rootView;
		this.fragment = frag;
		this.activity = frag.getActivity();
		setupTypeRadios();
		loadYearRows();
		setupAddYearButton();
		updateWarningVisibility();
	}
	
	/**
	 * Called from the fragment's onPause. Writes the 2025 radio type unless 2025 is locked, then
	 * the 2025 start field if it is visible, then every row of an unlocked year. Rows are walked in
	 * order, so the 2025 row's spinner is written after the radio group.
	 */
	public void saveAll() {
		// Salva il radio button selezionato per l'anno 2025
		RadioGroup typeGroup = rootView.findViewById(R.id.typeGroup);
        if (typeGroup != null && !AppSettings.isYearValid(2025)) {
            int selectedId = typeGroup.getCheckedRadioButtonId();
            FiscalCounterType selectedType = FiscalCounterType.YEARLY;
            if (selectedId == R.id.radioContinue) selectedType = FiscalCounterType.CONTINUE;
            else if (selectedId == R.id.radioStartnumber) selectedType = FiscalCounterType.START_NUMBER;
            AppSettings.setFiscalCounterType(2025, selectedType, true);
            if (selectedType == FiscalCounterType.START_NUMBER || selectedType == FiscalCounterType.CONTINUE) {
                try { NumberCounter.initCounters(2025); } catch (BillingException ignored) { }
            }
        }
		
        // Salva il valore iniziale per l'anno 2025 se l'input è visibile
		EditText startInput = rootView.findViewById(R.id.inputStartNumber);
		if (startInput != null && startInput.getVisibility() == View.VISIBLE) {
			if (!AppSettings.isYearValid(2025)) {
				saveCounterValue(startInput, 2025);
			}
		}
		
		// Salva i tipi per ogni anno della lista
		ViewGroup yearList = rootView.findViewById(R.id.yearList);
		if (yearList != null) {
			for (int i = 0; i < yearList.getChildCount(); i++) {
				View child = yearList.getChildAt(i);
				if (child instanceof LinearLayout) {
					LinearLayout row = (LinearLayout) child;
					int year = -1;
                    android.widget.Spinner spinner = null;
					EditText input = null;
					
					// Cerca i componenti nella riga
					for (int j = 0; j < row.getChildCount(); j++) {
						View comp = row.getChildAt(j);
						// EditText and Button are subclasses of TextView, so only the first child
						// is taken as the year label.
						if (comp instanceof TextView && j == 0) {
							// Il primo TextView è l'etichetta dell'anno
							try {
								year = Integer.parseInt(((TextView) comp).getText().toString());
							} catch (NumberFormatException e) {
								// Ignora
							}
						} else if (comp instanceof android.widget.Spinner) {
							spinner = (android.widget.Spinner) comp;
						} else if (comp instanceof EditText) {
							input = (EditText) comp;
						}
					}
					
					// Year stays -1 when the label does not parse, and that row is skipped.
					if (year > 0 && spinner != null && !AppSettings.isYearValid(year)) {
            FiscalCounterType selectedType = (FiscalCounterType) spinner.getSelectedItem();
						
            						AppSettings.setFiscalCounterType(year, selectedType, true);
						
            						// The start is taken from the input only while it is visible.
            						// A type other than START_NUMBER clears it. A hidden input
            						// with START_NUMBER keeps the stored start.
            						if (input != null && input.getVisibility() == View.VISIBLE) {
							String text = input.getText().toString();
							if (!TextUtils.isEmpty(text)) {
								try {
									long value = Long.parseLong(text);
            									AppSettings.setFiscalCounterStart(year, value, true);
            								} catch (NumberFormatException e) {
            									// Valore non valido
            								}
            							} else {
            								AppSettings.setFiscalCounterStart(year, null, true);
            							}
        					} else if (selectedType != FiscalCounterType.START_NUMBER) {
            // Pulisci il valore se non e START_NUMBER
            						AppSettings.setFiscalCounterStart(year, null, true);
            					}

                                // Se l'anno non e validato, inizializza i contatori quando serve
                                if (!AppSettings.isYearValid(year) && (selectedType == FiscalCounterType.START_NUMBER || selectedType == FiscalCounterType.CONTINUE)) {
                                    try { NumberCounter.initCounters(year); } catch (BillingException ignored) { }
                                }
        				}
        			}
        		}
        	}
	}
}
