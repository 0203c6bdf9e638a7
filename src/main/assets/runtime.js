// The page's runtime: the app's learning logic. Plain JavaScript; its whole world is the Android bridge.
var program = {grades: []};

function model() {
  return {state: {schemaVersion: 1}, skills: [], next: "", mastery: [0, 0, 0, 0], needsYear: false, profiles: [], active: ""};
}

function dispatch(command) {
  return {ok: false, error: "Неизвестное действие: " + command.action};
}

function boot() {
  try {
    program = JSON.parse(Android.curriculum());
    Android.loadRegistry();
    Android.load();
  } catch (error) {
    Android.failed("Не удалось прочитать учебные данные.");
    return;
  }
  Android.ready(JSON.stringify(model()));
}

boot();
