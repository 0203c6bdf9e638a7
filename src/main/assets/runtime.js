// The page's runtime: the app's learning logic. MainActivity loads it in a hidden WebView and talks
// to it through dispatch(command) and the Android bridge. Plain JavaScript whose whole world is the
// bridge (no DOM, timers, network or storage), kept to what both a phone's WebView and Rhino run.
var DAY = 24 * 60 * 60 * 1000;
// Days from a passed control lesson to the first review, and from each successful review to the next.
var REVIEW_DAYS = [1, 3, 7];
var PACES = ["withSchool", "ahead", "free"];
var program = {skills: []};
// All children: {active, previous, profiles: [{id, avatar, profile, state}]}; progress is the active one's state.
var registry = {active: null, profiles: []};
var progress = fresh();
// The real registry and progress, kept while a developer screen shows its fixture.
var developer = null;

function fresh() {
  return {schemaVersion: 1, profile: null, avatar: 0, pace: "withSchool", session: null, stars: 0,
    today: 0, day: "", dailyGoal: 50, thisWeek: 0, week: "", weeklyGoal: 250, weeklyHistory: [],
    completed: [], mastered: [], confirmed: [], reviews: [], attempts: 0, correct: 0, evidence: {},
    diagnosticComplete: false, lastResult: null, sound: true, reducedMotion: false};
}

function clone(value) { return JSON.parse(JSON.stringify(value)); }
function pad(number) { return (number < 10 ? "0" : "") + number; }
function dayKey(date) { return date.getFullYear() + "-" + pad(date.getMonth() + 1) + "-" + pad(date.getDate()); }
// The Monday that starts the date's week.
function weekKey(date) { return dayKey(new Date(date.getFullYear(), date.getMonth(), date.getDate() - (date.getDay() + 6) % 7)); }
// The school year starts on 1 September.
function yearStart(date) { return new Date(date.getMonth() >= 8 ? date.getFullYear() : date.getFullYear() - 1, 8, 1); }
function schoolWeek(date) { return Math.floor((date - yearStart(date)) / (7 * DAY)) + 1; }

// A new day starts today's points from 0; a new week moves the finished one into the history.
function roll(state, now) {
  var day = dayKey(now), week = weekKey(now);
  if (state.day !== day) { state.today = 0; state.day = day; }
  if (state.week !== week) {
    if (state.week) state.weeklyHistory.push({start: state.week, points: state.thisWeek, goal: state.weeklyGoal});
    state.thisWeek = 0;
    state.week = week;
  }
}

function skillById(id) {
  for (var i = 0; i < program.skills.length; i++) if (program.skills[i].id === id) return program.skills[i];
  return null;
}
function gradeOf(state) { return state.profile ? state.profile.grade : 2; }
function has(list, value) { return list.indexOf(value) >= 0; }
function add(list, value) { if (!has(list, value)) list.push(value); }
function remove(list, value) { var at = list.indexOf(value); if (at >= 0) list.splice(at, 1); }
function reviewOf(state, id) { return state.reviews.filter(function (review) { return review.skillID === id; })[0] || null; }
function control(skill) { return skill.lessons[skill.lessons.length - 1]; }
function pool(skill) {
  var tasks = [];
  skill.lessons.forEach(function (lesson) { tasks = tasks.concat(lesson.tasks); });
  return tasks;
}
function weak(state, id) {
  var evidence = state.evidence[id];
  return !!evidence && evidence.attempts > 0 && evidence.correct / evidence.attempts < 0.75;
}

// Later grades are future unless the pace is free; the child's grade opens a topic from its school
// week, four weeks earlier when the pace is ahead.
function isFuture(skill, state, now) {
  var grade = gradeOf(state);
  if (state.pace === "free" || skill.grade < grade) return false;
  if (skill.grade > grade) return true;
  return skill.week > schoolWeek(now) + (state.pace === "ahead" ? 4 : 0);
}

// 0 to 4: the passed control lesson and each successful review add one quarter of a topic's points.
function stage(skill, state) {
  if (has(state.mastered, skill.id)) return 4;
  if (!has(state.completed, control(skill).id)) return 0;
  var review = reviewOf(state, skill.id);
  return 1 + (review ? review.count : 0);
}

// Weak topics of earlier grades first, then the child's grade, then later ones when they are open.
function nextSkill(state, now) {
  var grade = gradeOf(state);
  var order = program.skills.filter(function (skill) { return skill.grade < grade && weak(state, skill.id); })
    .concat(program.skills.filter(function (skill) { return skill.grade >= grade; }));
  for (var i = 0; i < order.length; i++) {
    var skill = order[i];
    if (!isFuture(skill, state, now) && !has(state.confirmed, skill.id) && stage(skill, state) === 0) return skill.id;
  }
  var own = program.skills.filter(function (skill) { return skill.grade === grade; });
  var open = own.filter(function (skill) { return !has(state.mastered, skill.id); });
  return (open[0] || own[0] || {id: ""}).id;
}

function status(skill, state, next, now) {
  if (has(state.mastered, skill.id)) return "mastered";
  if (reviewOf(state, skill.id)) return "review";
  if (isFuture(skill, state, now)) return "future";
  if (skill.id === next) return "recommended";
  if (has(state.confirmed, skill.id)) return "confirmed";
  return "available";
}

function lessonView(skill, index) {
  var lesson = skill.lessons[index];
  var view = {id: lesson.id, number: index + 1, count: skill.lessons.length, title: lesson.title, exerciseCount: lesson.tasks.length};
  if (lesson.rule) view.rule = lesson.rule;
  if (lesson.hint) view.hint = lesson.hint;
  return view;
}

function model() {
  var now = new Date(), next = nextSkill(progress, now), stages = [0, 0, 0, 0], topics = [0, 0, 0, 0];
  program.skills.forEach(function (skill) { topics[skill.grade - 1]++; stages[skill.grade - 1] += stage(skill, progress); });
  var skills = program.skills.map(function (skill) {
    var lessons = skill.lessons.map(function (lesson, index) { return lessonView(skill, index); });
    var open = lessons.filter(function (lesson) { return !has(progress.completed, lesson.id); });
    var view = {id: skill.id, grade: skill.grade, section: skill.section, title: skill.title, rule: skill.rule,
      hint: skill.hint, example: skill.example, status: status(skill, progress, next, now),
      masteryPoints: Math.round(1000 * stage(skill, progress) / (4 * topics[skill.grade - 1])),
      lessons: lessons, nextLesson: open[0] || lessons[lessons.length - 1]};
    if (skill.exampleTitle) view.exampleTitle = skill.exampleTitle;
    return view;
  });
  var profile = progress.profile;
  return {state: progress, skills: skills, next: next,
    mastery: stages.map(function (sum, index) { return topics[index] ? Math.round(1000 * sum / (4 * topics[index])) : 0; }),
    needsYear: !!profile && profile.gradeSetAt < yearStart(now).getTime(),
    profiles: registry.profiles.map(function (entry) { return {id: entry.id, avatar: entry.avatar || 0, profile: entry.profile || undefined}; }),
    active: registry.active};
}

function newId() { return "p" + Date.now().toString(36) + Math.floor(Math.random() * 1e6).toString(36); }
function entry(id) { return registry.profiles.filter(function (item) { return item.id === id; })[0] || null; }
function addEntry() {
  registry.active = newId();
  registry.profiles.push({id: registry.active, avatar: 0});
}
function store() {
  var active = entry(registry.active);
  if (!active) return;
  active.avatar = progress.avatar;
  active.profile = progress.profile || undefined;
  active.state = progress;
}
function save() {
  store();
  Android.save(JSON.stringify(progress));
  Android.saveRegistry(JSON.stringify(registry));
}
function open(id, now) {
  registry.active = id;
  progress = Object.assign(fresh(), id ? clone(entry(id).state || {}) : {});
  roll(progress, now);
}

// Tasks carry their topic, so the diagnostic can name it and count the answer into its evidence.
function tag(task, skill) {
  var question = clone(task);
  question.skillID = skill.id;
  question.skillName = skill.title;
  return question;
}

// 10 tasks in grade 1, 20 otherwise: one task of each topic in turn, the child's grade first,
// then the earlier grades.
function diagnosticTasks(state) {
  var grade = gradeOf(state), count = grade === 1 ? 10 : 20, topics = [], questions = [];
  for (var g = grade; g >= 1; g--) topics = topics.concat(program.skills.filter(function (skill) { return skill.grade === g; }));
  for (var round = 0; questions.length < count && topics.length; round++) {
    var added = 0;
    for (var i = 0; i < topics.length && questions.length < count; i++) {
      var tasks = pool(topics[i]);
      if (round < tasks.length) { questions.push(tag(tasks[round], topics[i])); added++; }
    }
    if (!added) break;
  }
  return questions;
}

// Five tasks of the topic, a different five for each review.
function reviewTasks(skill, state) {
  var tasks = pool(skill), review = reviewOf(state, skill.id), first = (review ? review.count : 0) * 5, questions = [];
  for (var i = 0; i < Math.min(5, tasks.length); i++) questions.push(tag(tasks[(first + i) % tasks.length], skill));
  return questions;
}

function build(state, type, id, lessonId, now) {
  var skill = skillById(id || nextSkill(state, now)), lesson = null, questions;
  if (type === "diagnostic") { skill = null; questions = diagnosticTasks(state); }
  else if (!skill) return null;
  else if (type === "review") questions = reviewTasks(skill, state);
  else if (type === "lesson") {
    lesson = skill.lessons.filter(function (item) { return item.id === lessonId; })[0]
      || skill.lessons.filter(function (item) { return !has(state.completed, item.id); })[0] || control(skill);
    questions = lesson.tasks.map(function (task) { return tag(task, skill); });
  }
  else return null;
  if (!questions.length) return null;
  return {type: type, skillID: skill ? skill.id : undefined, lesson: lesson ? lesson.id : undefined, questions: questions,
    index: 0, selection: null, checked: false, wasCorrect: false};
}

function words(text) { return text.trim().split(/\s+/); }
// A sentence-workshop task of 3 to 8 words in a lesson is built from word tiles.
function isWordTask(session, question) {
  var count = words(question.correctAnswer).length;
  return session.type === "lesson" && question.gameMode === "sentenceWorkshop" && count >= 3 && count <= 8;
}
function lay(session, question) {
  var tiles = words(question.correctAnswer).map(function (text, id) { return {id: id, text: text}; });
  for (var i = tiles.length - 1; i > 0; i--) {
    var j = Math.floor(Math.random() * (i + 1)), tile = tiles[i];
    tiles[i] = tiles[j];
    tiles[j] = tile;
  }
  // A shuffle that left the sentence as it was would give the answer away.
  if (tiles[0].id === 0 && tiles[1].id === 1) tiles.push(tiles.shift());
  session.tiles = tiles;
  session.wordOrder = [];
  session.selection = null;
}
function built(session) {
  return session.wordOrder.length < session.tiles.length ? null : session.wordOrder.map(function (id) {
    return session.tiles.filter(function (tile) { return tile.id === id; })[0].text;
  }).join(" ");
}
var NO_TILES = "В этом задании нет слов для сборки.";
// The running session while its word tiles can still be placed, else null.
function tiled() {
  var session = progress.session;
  return session && session.tiles && !session.checked ? session : null;
}
function current() {
  var session = progress.session;
  return session ? session.questions[session.index] || null : null;
}

// A wrong diagnostic answer adds a clarifying task on its topic, three at most in all.
function clarify(session, question) {
  if ((session.clarifying || 0) >= 3) return;
  var skill = skillById(question.skillID), asked = session.questions.map(function (item) { return item.prompt; });
  var extra = pool(skill).filter(function (task) { return !has(asked, task.prompt); })[0];
  if (!extra) return;
  session.questions.push(tag(extra, skill));
  session.clarifying = (session.clarifying || 0) + 1;
}

function finish(now) {
  var session = progress.session, total = session.questions.length;
  var right = session.questions.filter(function (question) { return question.result; }).length;
  // One session gives 1 to 4 activity points; a lesson or review passes with at most one mistake.
  var points = 1 + Math.floor(3 * right / total), passed = total - right <= 1, mastered = false;
  var skill = skillById(session.skillID);
  progress.today += points;
  progress.thisWeek += points;
  if (session.type === "lesson" && passed) {
    add(progress.completed, session.lesson);
    if (session.lesson === control(skill).id && !reviewOf(progress, skill.id) && !has(progress.mastered, skill.id))
      progress.reviews.push({skillID: skill.id, due: now.getTime() + REVIEW_DAYS[0] * DAY, count: 0});
  }
  var review = session.type === "review" ? reviewOf(progress, session.skillID) : null;
  if (review && passed && ++review.count >= 3) {
    remove(progress.reviews, review);
    add(progress.mastered, review.skillID);
    mastered = true;
  }
  else if (review) review.due = now.getTime() + (passed ? REVIEW_DAYS[review.count] : 1) * DAY;
  if (session.type === "diagnostic") {
    progress.diagnosticComplete = true;
    var found = {};
    session.questions.forEach(function (question) { found[question.skillID] = found[question.skillID] !== false && question.result; });
    Object.keys(found).forEach(function (id) { if (found[id]) add(progress.confirmed, id); else remove(progress.confirmed, id); });
  }
  progress.lastResult = {type: session.type, correct: right, total: total, points: points, passed: passed, mastered: mastered};
  progress.session = null;
}

function fixture(data, now) {
  var state = Object.assign(fresh(), {day: dayKey(now), week: weekKey(now)}, clone(data));
  if (state.profile && state.profile.gradeSetAt == null) state.profile.gradeSetAt = now.getTime();
  // Reviews are given in days from now, so that a ready one stays ready and a locked one locked.
  state.reviews = state.reviews.map(function (review) {
    return {skillID: review.skillID, count: review.count, due: now.getTime() + review.dueInDays * DAY};
  });
  var spec = state.session;
  if (spec && !spec.questions) {
    var session = build(state, spec.type, spec.skillID, spec.lesson, now), question = session.questions[0];
    // A fixture may ask for its first task in a game mode, taken from the topic's tasks.
    var skill = skillById(session.skillID);
    var task = spec.gameMode && pool(skill).filter(function (item) { return item.gameMode === spec.gameMode; })[0];
    if (task) question = session.questions[0] = tag(task, skill);
    if (spec.answer) {
      session.wasCorrect = question.result = spec.answer === "right";
      session.selection = session.wasCorrect ? question.correctAnswer
        : question.answers.filter(function (answer) { return answer !== question.correctAnswer; })[0];
      session.checked = true;
    }
    else if (isWordTask(session, question)) lay(session, question);
    state.session = session;
  }
  return state;
}

function number(value, low, high) {
  var result = Number(value);
  return result % 1 === 0 && result >= low && result <= high ? result : null;
}

// Each action changes the progress or returns the Russian text of a refusal.
var actions = {
  profile: function (command, now) {
    var name = String(command.name == null ? "" : command.name).trim(), age = number(command.age, 5, 18), grade = number(command.grade, 1, 4);
    if (!name) return "Напиши, как тебя зовут.";
    if (age === null) return "Укажи возраст от 5 до 18 лет.";
    if (grade === null) return "Выбери класс от 1 до 4.";
    var old = progress.profile;
    progress.profile = {name: name, age: age, grade: grade, gradeSetAt: old && old.grade === grade ? old.gradeSetAt : now.getTime()};
    progress.avatar = command.avatar === 1 ? 1 : 0;
    if (has(PACES, command.pace)) progress.pace = command.pace;
    if (!entry(registry.active)) addEntry();
  },
  newProfile: function (command, now) {
    store();
    registry.previous = registry.active;
    addEntry();
    progress = fresh();
    roll(progress, now);
  },
  cancelNewProfile: function (command, now) {
    if (progress.profile) return;
    var half = registry.active;
    registry.profiles = registry.profiles.filter(function (item) { return item.id !== half; });
    var back = entry(registry.previous) || registry.profiles.filter(function (item) { return item.profile; })[0];
    open(back ? back.id : null, now);
  },
  switchProfile: function (command, now) {
    if (!entry(command.id)) return "Профиль не найден.";
    store();
    open(command.id, now);
  },
  deleteProfile: function (command, now) {
    var gone = registry.active;
    registry.profiles = registry.profiles.filter(function (item) { return item.id !== gone; });
    var other = registry.profiles.filter(function (item) { return item.profile; })[0];
    open(other ? other.id : null, now);
  },
  settings: function (command) {
    progress.sound = !!command.sound;
    progress.reducedMotion = !!command.reducedMotion;
    progress.dailyGoal = command.dailyGoal;
    progress.weeklyGoal = command.weeklyGoal;
  },
  year: function (command, now) {
    var grade = number(command.grade, 1, 4);
    if (!progress.profile || grade === null) return "Выбери класс от 1 до 4.";
    progress.profile.grade = grade;
    progress.profile.gradeSetAt = now.getTime();
  },
  start: function (command, now) {
    var session = build(progress, command.type, command.id, command.lesson, now);
    if (!session) return "Не удалось подготовить занятие.";
    progress.session = session;
  },
  tiles: function () {
    var question = current();
    if (!question || !isWordTask(progress.session, question)) return NO_TILES;
    lay(progress.session, question);
  },
  word: function (command) {
    var session = tiled(), id = Number(command.id);
    if (!session) return NO_TILES;
    if (session.tiles.some(function (tile) { return tile.id === id; }) && !has(session.wordOrder, id)) session.wordOrder.push(id);
    session.selection = built(session);
  },
  undo: function () {
    var session = tiled();
    if (!session) return NO_TILES;
    session.wordOrder.pop();
    session.selection = null;
  },
  clearWords: function () {
    var session = tiled();
    if (!session) return NO_TILES;
    session.wordOrder = [];
    session.selection = null;
  },
  select: function (command) {
    var question = current();
    if (!question || progress.session.checked || !(command.index in question.answers)) return "Ответ не найден.";
    progress.session.selection = question.answers[command.index];
  },
  answer: function () {
    var session = progress.session, question = current();
    if (!question || session.selection == null) return "Сначала выбери ответ.";
    if (session.checked) return;
    var right = words(session.selection).join(" ") === words(question.correctAnswer).join(" ");
    session.checked = true;
    session.wasCorrect = question.result = right;
    if (session.type !== "diagnostic") {
      progress.attempts++;
      if (right) {
        progress.correct++;
        progress.stars = Math.min(10, progress.stars + 1);
      }
    }
    else if (!right) clarify(session, question);
    var evidence = progress.evidence[question.skillID] || (progress.evidence[question.skillID] = {attempts: 0, correct: 0});
    evidence.attempts++;
    if (right) evidence.correct++;
    if (progress.sound) Android.sound(right ? "correct" : "wrong");
  },
  next: function (command, now) {
    var session = progress.session;
    if (!session || !session.checked) return "Сначала проверь ответ.";
    if (session.index >= session.questions.length - 1) return finish(now);
    session.index++;
    session.selection = null;
    session.checked = false;
    session.wasCorrect = false;
    delete session.tiles;
    delete session.wordOrder;
  },
  preview: function (command, now) { roll(progress, now); },
  export: function () { Android.exportBackup(JSON.stringify(progress)); },
  import: function () { Android.importBackup(); },
  restore: function (command, now) {
    var data = null;
    try { data = JSON.parse(command.json); } catch (error) {}
    if (!data || typeof data !== "object" || data.schemaVersion !== 1) return "Этот файл не похож на резервную копию прогресса.";
    progress = Object.assign(fresh(), data);
    roll(progress, now);
    if (!entry(registry.active)) addEntry();
  },
  developerScreen: function (command, now) {
    var data = JSON.parse(Android.developerFixtures())[command.fixture];
    if (!data) return "Нет такого экрана: " + command.fixture;
    if (!developer) developer = {registry: registry, progress: progress};
    progress = fixture(data, now);
    registry = {active: "preview", profiles: [{id: "preview"}]};
  },
  developerExit: function () {
    if (!developer) return;
    registry = developer.registry;
    progress = developer.progress;
    developer = null;
  }
};

function dispatch(command) {
  var action = actions.hasOwnProperty(command.action) ? actions[command.action] : null;
  if (!action) return {ok: false, error: "Неизвестное действие: " + command.action};
  var error;
  try { error = action(command, new Date()); }
  catch (failure) { return {ok: false, error: "Не удалось выполнить действие."}; }
  if (error) return {ok: false, error: error};
  // developerExit answers while Java still points the bridge at the developer store.
  if (command.action !== "developerExit") save();
  return {ok: true, model: model()};
}

function boot() {
  try {
    program = JSON.parse(Android.curriculum());
    var saved = Android.loadRegistry(), text = Android.load(), scenario = Android.qaScenario(), now = new Date();
    registry = saved ? JSON.parse(saved) : registry;
    progress = Object.assign(fresh(), text ? JSON.parse(text) : {});
    var fixtures = scenario ? JSON.parse(Android.fixtures()) : {};
    if (fixtures.hasOwnProperty(scenario)) {
      registry = {active: "qa", profiles: [{id: "qa"}]};
      progress = fixture(fixtures[scenario], now);
    }
    if (progress.profile && !entry(registry.active)) addEntry();
    roll(progress, now);
  }
  catch (failure) {
    Android.failed("Не удалось прочитать учебные данные. " + failure.message);
    return;
  }
  Android.ready(JSON.stringify(model()));
}

boot();
